/*
 * Wraps the blankj permission requests in two forms. One hands the result to a PermissionCallback;
 * the other reports denied permissions to the Laya side through LayaSessionManager. Denied Android
 * permission names are first collapsed into short group names, so a read and a write storage
 * denial become one STORAGE report.
 */
package com.evlelor.fly.util;

import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.laya.constant.LayaAuthority;
import com.evlelor.fly.laya.message.ReceivedMessage;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 请求权限（带回调）
     */
    public static void requestPermissionWithCallback(PermissionCallback callback,
                                                     String... permissions) {
        // The library hands over four lists. Only the denied and permanently denied lists reach
        // the caller, and only when not every permission was granted.
        com.blankj.utilcode.util.PermissionUtils.permission(permissions)
                .callback((allGranted, grantedList, deniedList, permanentDeniedList) -> {
            // 统一结果分发
            dispatchPermissionResult(callback, allGranted, grantedList, deniedList, permanentDeniedList);
        }).request();
    }

    private static void dispatchPermissionResult(PermissionCallback callback, boolean allGranted, List grantedList, List deniedList, List permanentDeniedList) {
        if (allGranted) {
            callback.onGranted();
        } else {
            callback.onDenied(deniedList, permanentDeniedList);
        }
    }

    /**
     * Nothing is sent when every permission is granted; only the first list passed to onDenied is
     * reported.
     */
    public static void requestPermission(ReceivedMessage receivedMessage, String... permissionsID) {
        com.blankj.utilcode.util.PermissionUtils.permission(permissionsID)
                .callback(new com.blankj.utilcode.util.PermissionUtils.FullCallback() {
                    @Override
                    public void onDenied(List<String> permissions, List<String> otherPermissions) {
                        handlePermissionList(receivedMessage, permissions);
                    }

                    @Override
                    public void onGranted(List<String> permissions) { }
                }).request();
    }

    /**
     * Each distinct group name gets one sendAuthority call. A name other than STORAGE, MICROPHONE
     * or CAMERA is still sent, as unknownEnum.
     */
    private static void handlePermissionList(ReceivedMessage receivedMessage, List<String> permissionList) {
        List<String> authList = mapPermissionNames(permissionList);

        for (int i = 0; i < authList.size(); i++) {
            LayaAuthority layaAuth = LayaAuthority.unknownEnum;
            String authName = authList.get(i);

            switch (authName) {
                case "STORAGE":
                    layaAuth = LayaAuthority.storage;
                    break;
                case "MICROPHONE":
                    layaAuth = LayaAuthority.microphone;
                    break;
                case "CAMERA":
                    layaAuth = LayaAuthority.camera;
                    break;
                default:
                    break;
            }

            LayaSessionManager.sendAuthority(layaAuth, receivedMessage);
        }
    }

    /**
     * Keeps input order, maps the four known permissions to group names, passes unknown names
     * through unchanged and drops repeats. For example, [READ_EXTERNAL_STORAGE,
     * WRITE_EXTERNAL_STORAGE, CAMERA] gives [STORAGE, CAMERA]. A null element throws on equals.
     */
    public static List<String> mapPermissionNames(List<String> input) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            String item = input.get(i);
            if (item.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                item = "STORAGE";
            } else if (item.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                item = "STORAGE";
            }else if (item.equals("android.permission.RECORD_AUDIO")) {
                item = "MICROPHONE";
            }else if (item.equals("android.permission.CAMERA")) {
                item = "CAMERA";
            }
            if (!result.contains(item)){
                result.add(item);
            }
        }
        return result;
    }


    /**
     * 权限请求回调接口
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied(List<String> deniedList, List<String> permanentDeniedList);
    }

}
