/*
 * Wraps groups of image info entries, each group an inner list; the final field fixes only the
 * outer reference, not the lists' contents.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;

import java.util.List;

public class ImageGroups extends ApiResponse {
    public final List<List<DevGetImgRequest.MyResponse.MyImgInfo>> groups;

    public ImageGroups(List<List<DevGetImgRequest.MyResponse.MyImgInfo>> groups) {
        this.groups = groups;
    }
}
