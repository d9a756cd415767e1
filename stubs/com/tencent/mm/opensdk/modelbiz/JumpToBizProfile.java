/*
 * Replacement of outside code: the WeChat SDK's request to open an official account's profile,
 * which the SDK version Maven Central serves (6.8.0) no longer holds. Only the members the app's
 * wxapi/WXEntryActivity uses; it travels through IWXAPI.sendReq like the SDK's other requests.
 */
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JumpToBizProfile {

    public static class Req extends BaseReq {
        public String toUserName;
        public int profileType;
        public String extMsg;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_JUMP_TO_BIZ_PROFILE;
        }

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(toUserName);
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_jump_to_biz_profile_req_to_user_name", toUserName);
            bundle.putInt("_wxapi_jump_to_biz_profile_req_profile_type", profileType);
            bundle.putString("_wxapi_jump_to_biz_profile_req_ext_msg", extMsg);
        }
    }
}
