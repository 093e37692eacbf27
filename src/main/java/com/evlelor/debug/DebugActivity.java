/*
 * Lets a user pick a backend environment and a host URL for the app, and reports the choices as
 * Message objects posted on RxBus under DEBUG_ENV_SETTING. initData must run before initView,
 * because it fills the host list, selectENV and selectENVId, which initView uses to check a radio
 * button and build the adapter. Radio buttons and list rows only record the pending newENV and
 * newUrl, and confirmChange posts them later. Adding a URL posts at once. Destroying the activity
 * posts an unsubscribe message.
 */
package com.evlelor.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.debug.bean.DebugConfig;
import com.evlelor.debug.bean.HostBean;
import com.evlelor.debug.bean.Message;
import com.evlelor.netprinter.R;

import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends AppCompatActivity {
    /**
     * Host entries from the launching Intent. The same list object is handed to UrlsAdapter, so an
     * add here changes what the adapter shows once it is notified.
     */
    ArrayList<HostBean> list = new ArrayList<>();
    String versionName;
    String versionCode;
    String layaVersion;
    String buildENV;
    String channel;
    /**
     * selectUrl and selectENV hold the values the screen opened with, and newUrl and newENV hold
     * the user's pending choices. confirmChange compares each pair.
     */
    String selectUrl;
    String newUrl;
    int selectENVId;
    String selectENV;
    String newENV;

    /**
     * Tag used on every RxBus post from this screen.
     */
    public static String DEBUG_ENV_SETTING = "debugEnvSetting";

    UrlsAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        postUnsubscribe();
    }

    private void initData() {
        Intent intent = getIntent();
        // The launching Intent must carry a DebugConfig under DEBUG_HOST_CONFIG and a
        // DEBUG_SELECT_ENV string, since both are used without null checks.
        DebugConfig config = (DebugConfig) intent.getSerializableExtra("DEBUG_HOST_CONFIG");
        list = config.getHosts();
        selectENV = intent.getStringExtra("DEBUG_SELECT_ENV");
        versionName = intent.getStringExtra("DEBUG_VERSION_NAME");
        versionCode = intent.getStringExtra("DEBUG_VERSION_CODE");
        layaVersion = intent.getStringExtra("DEBUG_LAYA_VERSION");
        buildENV = intent.getStringExtra("DEBUG_BUILD_ENV");
        channel = intent.getStringExtra("DEBUG_CHANNEL");
        // The first checked host becomes selectUrl. If none is checked it stays null, so any later
        // list pick counts as a change in confirmChange.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked()) {
                selectUrl = list.get(i).getUrl();
                break;
            }
        }
        // Maps the environment name to its radio button id. A name outside these four leaves
        // selectENVId at 0.
        switch (selectENV) {
            case "uat":
                selectENVId = R.id.rb_debug_uat_module;
                break;
            case "dev":
                selectENVId = R.id.rb_debug_dev_module;
                break;
            case "prod":
                selectENVId = R.id.rb_debug_prod_module;
                break;
            case "gray":
                selectENVId = R.id.rb_debug_gray_module;
                break;
        }
    }

    private void initView() {

        findViewById(R.id.ib_debug_back).setOnClickListener((p) -> DebugActivity.this.finish());

        findViewById(R.id.ib_debug_confirm).setOnClickListener((p) -> confirmChange());

        RadioGroup radioGroup = findViewById(R.id.rg_debug_module_group);

        // A tap only records the pending environment, and nothing is posted until confirm.
        radioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            if (checkedId == R.id.rb_debug_dev_module) {
                selectENV("dev");
            } else if (checkedId == R.id.rb_debug_uat_module) {
                selectENV("uat");
            } else if (checkedId == R.id.rb_debug_prod_module) {
                selectENV("prod");
            } else if (checkedId == R.id.rb_debug_gray_module) {
                selectENV("gray");
            }
        });
        findViewById(R.id.btn_debug_add_url).setOnClickListener((p) -> {
            String url = ((EditText) (findViewById(R.id.et_debug_host_url))).getText().toString();

            // A non-empty entry is inserted at the top unchecked and posted at once, without
            // waiting for confirm. notifyDataSetChanged is used because inserting at index 0
            // shifts every row.
            if (!TextUtils.isEmpty(url)) {
                ((EditText) (findViewById(R.id.et_debug_host_url))).setText("");
                HostBean host = new HostBean(url, "", false);
                list.add(0, host);
                // adapter is assigned further down in initView, before any click can reach this
                // listener.
                adapter.notifyDataSetChanged();
                addNewUrl(url);
            }
        });
        findViewById(R.id.btn_recovery_default_setting).setOnClickListener((p) -> recoveryDefaultSetting());
        // This runs after the listener is attached, so if it changes the checked button, newENV is
        // set to the starting environment. confirmChange then sees no difference unless the user
        // picks another.
        radioGroup.check(selectENVId);
        RecyclerView rv_debug_host = findViewById(R.id.rv_debug_url_list);
        rv_debug_host.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_debug_host.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new UrlsAdapter(this, list);
        rv_debug_host.setAdapter(adapter);
        ((TextView) findViewById(R.id.tv_debug_version_name)).setText(versionName);
        ((TextView) findViewById(R.id.tv_debug_version_code)).setText(versionCode);
        ((TextView) findViewById(R.id.tv_debug_laya_version)).setText(layaVersion);
        ((TextView) findViewById(R.id.tv_debug_build_dev)).setText(buildENV);
        ((TextView) findViewById(R.id.tv_debug_channel)).setText(channel);
    }

    /**
     * Called from a row click in UrlsAdapter, and only records the choice.
     */
    public void selectUrl(String url) {
        newUrl = url;
    }

    /**
     * Posts ACTION_DEBUG_ADD_URL with only url filled.
     */
    public void addNewUrl(String url) {
        Message message = new Message("ACTION_DEBUG_ADD_URL");
        message.url = url;
        RxBus.getInstance().post(message, DEBUG_ENV_SETTING);
    }

    public void selectENV(String newENV) {
        this.newENV = newENV;
    }

    private void postSelectUrl() {
        Message message = new Message("ACTION_DEBUG_URL_SELECT");
        message.url = newUrl;
        RxBus.getInstance().post(message, DEBUG_ENV_SETTING);
    }

    private void postSelectENV() {
        Message message = new Message("ACTION_DEBUG_SELECT_ENV");
        message.ENV = newENV;
        RxBus.getInstance().post(message, DEBUG_ENV_SETTING);
    }

    /**
     * Posts the reset request and then a restart request, so two messages go out in that order.
     */
    public void recoveryDefaultSetting() {
        Message message = new Message("ACTION_DEBUG_RECOVERY_DEFAULT_SETTING");
        RxBus.getInstance().post(message, DEBUG_ENV_SETTING);
        restartApp();
    }

    public void restartApp() {
        Message message = new Message("ACTION_DEBUG_RESTART_APP");
        RxBus.getInstance().post(message, DEBUG_ENV_SETTING);
    }

    /**
     * Runs from onDestroy, so it goes out each time this activity is destroyed.
     */
    public void postUnsubscribe() {
        Message message = new Message("ACTION_DEBUG_UNSUBSCRIBE");
        RxBus.getInstance().post(message, DEBUG_ENV_SETTING);
    }

    /**
     * Posts an environment change and a URL change only when each is non-empty and differs from
     * its starting value, while the restart message is always posted. Example: opened on uat, the
     * user picks prod and touches no host, so only ACTION_DEBUG_SELECT_ENV and
     * ACTION_DEBUG_RESTART_APP go out.
     */
    public void confirmChange() {
        if (!TextUtils.isEmpty(newENV) && !newENV.equals(selectENV)) {
            postSelectENV();
        }
        if (!TextUtils.isEmpty(newUrl) && !newUrl.equals(selectUrl)) {
            postSelectUrl();
        }
        restartApp();
    }

    /**
     * Rows show each host's URL and description with a checkbox mirroring isChecked. A row click
     * makes that row the single checked entry.
     */
    class UrlsAdapter extends RecyclerView.Adapter<UrlsAdapter.ViewHolder> {

        Context context;
        List<HostBean> mDatas;

        public UrlsAdapter(Context context, List<HostBean> mDatas) {
            this.context = context;
            this.mDatas = mDatas;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_debug_host_url, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A click unchecks every other host and checks this one, asks for the affected rows to
            // be redrawn, then passes this host's URL to selectUrl.
            holder.ll.setOnClickListener(view -> {
                int preCheckPos = 0;
                int nowCheckPos = 0;
                for (int i = 0; i < mDatas.size(); i++) {
                    if (mDatas.get(i).isChecked()) {
                        preCheckPos = i;
                    }
                    if (i == position) {
                        mDatas.get(i).setChecked(true);
                        nowCheckPos = position;
                    } else {
                        mDatas.get(i).setChecked(false);
                    }
                    if (preCheckPos != nowCheckPos) {
                        notifyItemChanged(preCheckPos);
                        notifyItemChanged(nowCheckPos);
                    }
                }
                selectUrl(mDatas.get(position).getUrl());
            });
            final boolean checked = mDatas.get(position).isChecked();
            holder.cb.setChecked(checked);
            // Row text is the URL and the description joined by two em dashes.
            holder.tv.setText(mDatas.get(position).getUrl() + "——" + mDatas.get(position).getDes());
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout ll;
            CheckBox cb;
            TextView tv;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                ll = itemView.findViewById(R.id.ll_debug_host);
                cb = itemView.findViewById(R.id.cb_debug_host);
                tv = itemView.findViewById(R.id.tv_debug_host_url);
            }
        }
    }
}
