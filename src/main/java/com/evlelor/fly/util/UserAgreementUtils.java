/*
 * Keeps the user's agreement flag inside the "app_config" JSON in MmkvCache and signals it through
 * a BehaviorSubject. setUserAgreed stores the flag and emits. notifyIfAgreed emits only when the
 * stored flag is already true. waitForAgreement runs its callback once, on the first emission it
 * sees.
 */
package com.evlelor.fly.util;

import com.blankj.utilcode.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

public class UserAgreementUtils {
    private static final BehaviorSubject<Object> agreementSubject =  BehaviorSubject.create();

    public static void notifyIfAgreed() {
        if (isUserAgreed()) {
            agreementSubject.onNext("");
        }
    }

    public static boolean isUserAgreed() {
        JSONObject config = MmkvCache.getInstance().getJson("app_config");
        return JsonUtils.getBoolean(config, "isUserAgree", false);
    }

    public static void setUserAgreed() {
        JSONObject config = MmkvCache.getInstance().getJson("app_config");
        if (config == null) {
            config = new JSONObject();
        }
        try{
            config.put("isUserAgree",true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MmkvCache.getInstance().putJson("app_config", config);
        agreementSubject.onNext("");
    }

    public interface AgreementCallback{
        void onAgreed();
    }

    /**
     * A BehaviorSubject replays its latest value to a new subscriber. If agreement was already
     * emitted, the lambda runs inside subscribe, before subscriptionRef is set, so it cannot
     * dispose itself; hasAgreed lets the code dispose right after subscribe returns. Otherwise a
     * later emission disposes the subscription inside the lambda, so the callback runs once.
     */
    public static void waitForAgreement(AgreementCallback callback) {
        Disposable[] subscriptionRef = {null};
        boolean[] hasAgreed = {false};

        subscriptionRef[0] = agreementSubject.subscribe(value -> {
            Disposable subscription = subscriptionRef[0];
            hasAgreed[0] = true;
            if (subscription != null) {
                subscription.dispose();
            }
            callback.onAgreed();
        });

        // the value may already have been delivered during subscribe
        if (hasAgreed[0]) {
            subscriptionRef[0].dispose();
        }
    }

}
