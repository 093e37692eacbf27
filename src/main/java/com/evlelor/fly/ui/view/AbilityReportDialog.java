/*
 * Builds a report view from a list of per-ability results: it inflates a layout, fills a radar
 * chart with scores, labels eight text views and shows a two-column grid of ability tags grouped
 * under a good heading and a bad heading. createReportView first calls buildAbilityData, which
 * fills the abilityItems, scores and labels fields. The radar view, the label binder and the
 * adapter then read those fields, so that order must hold. The close button detaches the returned
 * view from its parent and then notifies the caller's listener.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.fly.R;
import com.evlelor.fly.bean.EvaluationReportBean;

import java.util.ArrayList;
import java.util.List;

public class AbilityReportDialog {

    /**
     * View ids of the label text views, in the same order as the AbilityType constants, so label i
     * from buildAbilityData lands in view i.
     */
    int[] abilityViewIds = {R.id.tv_special_evaluation_ability_move, R.id.tv_special_evaluation_ability_spatial, R.id.tv_special_evaluation_ability_focus,
            R.id.tv_special_evaluation_ability_speech, R.id.tv_special_evaluation_ability_calculation, R.id.tv_special_evaluation_ability_logical,
            R.id.tv_special_evaluation_ability_observe, R.id.tv_special_evaluation_ability_judgement};
    /**
     * Grid rows in order: good heading, good abilities, bad heading, bad abilities; replaced with
     * a new list on each createReportView call.
     */
    ArrayList<AbilityItem> abilityItems;
    /**
     * Radar values in AbilityType declaration order, one per type found in the input.
     */
    ArrayList<Float> scores;
    /**
     * Label texts parallel to scores, same index for the same ability.
     */
    ArrayList<String> labels;

    public View createReportView(Context context,
                                 ViewGroup root,
                                 List<EvaluationReportBean.DataDTO.ThinkDataDTO> thinkData,
                                 View.OnClickListener clickCloseListener) {

        // Must run first: the radar data, the label binding and the adapter below all read the
        // lists it builds.
        buildAbilityData(thinkData);

        ViewGroup reportRootView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.dialog_special_evaluation_report, root, false);
        RecyclerView recyclerView = reportRootView.findViewById(R.id.rv_special_evaluation_report_ability_list);
        RadarView radarview = reportRootView.findViewById(R.id.rd_special_evaluation_rating);
        FrameLayout close = reportRootView.findViewById(R.id.fl_special_evaluation_report_close);

        bindAbilityLabels(reportRootView);
        // A clickable root consumes taps, so touches on the report do not fall through to views
        // beneath it.
        reportRootView.setClickable(true);
        radarview.initData(scores);
        // Two columns: headings span both and each ability tag takes one, so tags sit two per row;
        // for example, three good abilities fill one full row and half of the next.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Reads the abilityItems field at call time, while the adapter keeps the list
                // object it was given.
                return abilityItems.get(i).isTitle ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(new AbilityAdapter(abilityItems));
        // The lambda captures this reportRootView, so a tap removes exactly this instance.
        close.setOnClickListener(view -> dismissReport(reportRootView, clickCloseListener, view));
        return reportRootView;
    }

    /**
     * Removes the report from its parent, then forwards the tapped close view to the caller's
     * listener; if the report is already detached nothing happens and the listener is not called.
     */
    private static void dismissReport(ViewGroup reportRootView, View.OnClickListener clickCloseListener, View view) {
        ViewParent parent = reportRootView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(reportRootView);
            if (clickCloseListener != null) {
                clickCloseListener.onClick(view);
            }
        }
    }

    /**
     * Splits thinkData into good and bad grid items, and separately gathers scores and labels in
     * AbilityType order rather than input order.
     */
    private void buildAbilityData(List<EvaluationReportBean.DataDTO.ThinkDataDTO> thinkData) {
        ArrayList<AbilityItem> goodAbilities = new ArrayList<>();
        ArrayList<AbilityItem> badAbilities = new ArrayList<>();
        abilityItems = new ArrayList<>();
        scores = new ArrayList<>();
        labels = new ArrayList<>();

        for (int i = 0; i < thinkData.size(); i++) {
            EvaluationReportBean.DataDTO.ThinkDataDTO thinkDataDTO = thinkData.get(i);
            // Only type 1 counts as good; every other type value lands in the bad group.
            if (thinkDataDTO.getType() == 1) {
                goodAbilities.add(new AbilityItem(false, true, thinkDataDTO.getName() + "能力"));
            } else {
                badAbilities.add(new AbilityItem(false, false, thinkDataDTO.getName() + "能力"));
            }
        }

        // Both headings are always added, so an empty input still yields two heading rows and no
        // tags.
        abilityItems.add(new AbilityItem(true, true, "宝贝掌握较好的能力有："));
        abilityItems.addAll(goodAbilities);
        abilityItems.add(new AbilityItem(true, false, "宝贝掌握较差的能力有："));
        abilityItems.addAll(badAbilities);

        AbilityType[] values = AbilityType.values();

        // The outer loop over the enum fixes the order: for input codes 0 then 6, the code 6 value
        // (MOVE) comes out first and the code 0 value (OBSERVE) later. A type with no matching
        // entry adds nothing, shifting later entries down one index.
        for (AbilityType value : values) {
            for (int i = 0; i < thinkData.size(); i++) {
                EvaluationReportBean.DataDTO.ThinkDataDTO thinkDataDTO = thinkData.get(i);
                if (value.getCode() == thinkDataDTO.getCode()) {
                    // Float.parseFloat throws on a null or non-numeric value, which aborts the
                    // whole build.
                    scores.add(Float.parseFloat(thinkDataDTO.getValue()));
                    labels.add(thinkDataDTO.getName() + "能力");
                    // Only the first entry with a given code is used; later duplicates are
                    // ignored.
                    break;
                }
            }
        }
    }

    /**
     * Needs labels to hold at least one entry per view id, eight in all; labels gets one entry per
     * AbilityType matched, so if any type is absent from the input, labels.get throws
     * IndexOutOfBoundsException.
     */
    private void bindAbilityLabels(ViewGroup reportRootView) {
        for (int i = 0; i < abilityViewIds.length; i++) {
            TextView labelView = reportRootView.findViewById(abilityViewIds[i]);
            labelView.setText(labels.get(i));
        }
    }

    /**
     * Ability codes mapped to constants; only getCode is read here, and the declaration order sets
     * the order of radar scores and labels.
     */
    enum AbilityType {
        MOVE(6, "动手操作能力"),
        SPATIAL(11, "空间想象能力"),
        FOCUS(10, "专注记忆能力"),
        SPEECH(8, "语言表达能力"),
        CALCULATION(4, "计算综合能力"),
        LOGICAL(12, "逻辑思维能力"),
        OBSERVE(0, "观察类比能力"),
        JUDGMENT(2, "判断分析能力");


        private int code;
        private String abilityName;

        AbilityType(int code, String abilityName) {
            this.code = code;
            this.abilityName = abilityName;
        }

        public String getAbilityName() {
            return abilityName;
        }

        public void setAbilityName(String abilityName) {
            this.abilityName = abilityName;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }

    /**
     * One grid row: isTitle picks heading versus tag layout and span, isGood picks the colour or
     * tag background.
     */
    static class AbilityItem {

        boolean isTitle;
        boolean isGood;
        String text;

        public AbilityItem(boolean isTitle, boolean isGood, String text) {
            this.isTitle = isTitle;
            this.isGood = isGood;
            this.text = text;
        }
    }

    /**
     * Both holders look up the same tv_content id; they differ only in type, which
     * onBindViewHolder relies on for its casts.
     */
    static class TagViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public TagViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_content);
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Maps heading rows to view type 0 and ability rows to 1; creation and binding use the same
     * mapping, so each cast matches the holder created.
     */
    static class AbilityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<AbilityItem> items;

        public AbilityAdapter(List<AbilityItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new TitleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_special_evaluation_tag_title, parent, false));
            } else {
                return new TagViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_special_evaluation_tag, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            int viewType = getItemViewType(position);
            if (viewType == 0) {
                // Headings get a good or bad text colour.
                if (items.get(position).isGood) {
                    ((TitleViewHolder) holder).textView.
                            setTextColor(
                                    ContextCompat.getColor(holder.itemView.getContext(), R.color.text_special_evaluation_radar_good_ability));
                } else {
                    ((TitleViewHolder) holder).textView.
                            setTextColor(
                                    ContextCompat.getColor(holder.itemView.getContext(), R.color.text_special_evaluation_radar_bad_ability));
                }
                ((TitleViewHolder) holder).textView.setText(items.get(position).text);

            } else if (viewType == 1) {
                // Tags get a good or bad background shape.
                if (items.get(position).isGood) {
                    ((TagViewHolder) holder).textView.setBackgroundResource(R.drawable.shape_special_evaluation_text_good_tag);
                } else {
                    ((TagViewHolder) holder).textView.setBackgroundResource(R.drawable.shape_special_evaluation_text_bad_tag);
                }
                ((TagViewHolder) holder).textView.setText(items.get(position).text);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).isTitle ? 0 : 1;
        }
    }

}
