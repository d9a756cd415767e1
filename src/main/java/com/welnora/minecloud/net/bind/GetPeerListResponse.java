/*
 * Gson targets for the device-list reply: the top level holds rtn and msg, and DeviceEntities with
 * its DevicesBean items maps the device part of the result.
 */
package com.welnora.minecloud.net.bind;

import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表 /listPeer 的返回: {"rtn":0,"msg":"..","result":[0,{"devices":[..]}]}
 */
public class GetPeerListResponse extends BaseResponse {
    /**
     * Starts at -1, so a reply without rtn fails the rtn != 0 check in GetPeerListRequest instead
     * of reading as success.
     */
    public int rtn = -1;
    public String msg;

    /**
     * result[1] of the reply: the boxes bound to the account.
     */
    public static class DeviceEntities extends BaseResponse {
        /**
         * Starts empty, so a reply without a devices field gives an empty list rather than null.
         */
        public List<DevicesBean> devices = new ArrayList<>();

        public static class DevicesBean extends BaseResponse {
            public String device_id;
            public String device_name;
            public String device_sn;
            public String mac_address;
            public String peerid;
            public String system_version;
            public boolean upgradeable;
            public String ip;
            public String lan_ip;
            /**
             * "online" / "offline"
             */
            public String status;
            public String exception_name;
            public int coturn_online;
            public String licence;
            public int product_id;
        }
    }
}
