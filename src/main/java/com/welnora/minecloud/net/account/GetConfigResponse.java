/*
 * Models the server configuration reply: a return code, a message and a data block. Annotated
 * fields take their values from the snake_case JSON keys named in @SerializedName, and fields
 * without an annotation use their own name as the key. FaqConfig holds one flag per help topic.
 * getFaq never hands out null: when the reply has no faq object, it returns a default FaqConfig
 * instead.
 */
package com.welnora.minecloud.net.account;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.welnora.minecloud.net.BaseResponse;

public class GetConfigResponse extends BaseResponse {

   public int iRet;
   public String sMsg;
   public GetConfigData data;

   public static class GetConfigData extends BaseResponse {

      public String maintenance;
      @SerializedName("user_protocol")
      public String userProtocol;
      public String area;
      /**
       * Has no annotation, so the JSON key must be exactly lb_protocol.
       */
      public int lb_protocol;
      @SerializedName("orp_protocol")
      public String orpProtocol;
      @SerializedName("custom_service")
      public String customService;

      @SerializedName("global_appearance")
      public boolean showGlobalAppearance; //显示全局皮肤系统

      @SerializedName("global_newmsg")
      public boolean showGlobalNewMsg; //全局显示新信息消息

      @SerializedName("cloud_addition")
      public boolean showCloudAddition; //显示全局应用加版功能

      @SerializedName("auto_backup")
      public boolean showAutoBackup; //显示自动备份功能

      @SerializedName("link_token")
      public boolean showLinkToken; //显示link-token功能

      @SerializedName("distributed_storage")
      public boolean showDistributedStorage; // 显示分布式存储

      private FaqConfig faq;


      /**
       * When faq is absent, each call builds a new FaqConfig with every flag false and does not
       * store it, so changes made to the returned object are lost on the next call.
       */
      @NonNull
      public FaqConfig getFaq() {

         if (faq == null) {
            return new FaqConfig();
         }

         return faq;
      }

   }

   public static class FaqConfig {

      @SerializedName("account")
      public boolean accountEnabled;

      @SerializedName("hardware")
      public boolean hardwareEnabled;

      /**
       * The key string decides which JSON member fills this flag, so it must match the server's
       * spelling exactly as written.
       */
      @SerializedName("file_transpot")
      public boolean fileTransportEnabled;

      @SerializedName("cloud_addition")
      public boolean cloudAdditionEnabled;

      @SerializedName("file_manager")
      public boolean fileManagerEnabled;

      @SerializedName("multimedia_online")
      public boolean multimediaOnlineEnabled;

      @SerializedName("link_token")
      public boolean linkTokenEnabled;

      @SerializedName("crystal_drawcash")
      public boolean crystalDrawcashEnabled;

      @SerializedName("others")
      public boolean othersEnabled;

   }

}
