/*
 * Deletes a list of device paths through the fmgr delfile endpoint, splitting the list into
 * batches of at most 100 that are posted one after another. An RxJava chain moves the list from an
 * io thread onto a private single-thread executor and turns it into batch lists. Each batch is
 * posted synchronously, toList collects the per-batch responses in order, and a merge step folds
 * them into one response. The caller gets the result on the main thread: at once as an error when
 * nothing usable came back, otherwise after a delay of 500 or 2200 ms.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds only static members; callers use deleteFiles and read the outcome through DeleteCallback.
 */
public class DevDeleteFileExRequest  {
    //每次请求的最大文件数量
    private static final int BATCH_SIZE = 100;
    private static final String TAG = "DevDeleteFileExRequest";


    //回调接口
    public interface DeleteCallback {
        /**
         * rtn is -1 with a local message and a null response when the input is empty or everything
         * failed; otherwise rtn, msg and response come from the merged device replies.
         */
        void onResult(int rtn, String msg, MyResponse response);
    }


    /**
     * Returns before any network work happens. The callback runs synchronously on the caller's
     * thread for empty input or a caught OutOfMemoryError, and later on the main thread in every
     * other case.
     */
    public static void deleteFiles(final List<String> pathList, final DeleteCallback callback) {

        // Null or empty input never reaches the network; the callback gets -1 and a null response
        // immediately.
        if (pathList == null || pathList.isEmpty()) {
            callback.onResult(-1, "pathList == null || pathList.isEmpty()", null);
            return;
        }
        try {
            // Each call creates its own single-thread executor, so the batches of one call are
            // posted one after another on that thread. It is shut down once the result arrives.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            // subscribeOn puts the just() emission on an io thread, then observeOn moves every
            // later step, including the blocking HTTP calls, onto the executor, so batches are
            // sent strictly in list order.
            Observable.just(pathList).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(executor))
                    .flatMap(new Func1<List<String>, Observable<List<String>>>() {
                        @Override
                        public Observable<List<String>> call(List<String> pathList) {
                            int allCount = pathList.size();
                            List<List<String>> batchList = new ArrayList<>();

                            // Float division lets ceil round up: 250 paths give 2.5, so 3 batches;
                            // exactly 100 paths give 1.
                            int batchNum = (int) Math.ceil(allCount * 1f / BATCH_SIZE);

                            for (int i = 0; i < batchNum; i++) {
                                List<String> batch = new ArrayList<String>();
                                // Batch i covers indices i*100 through i*100+99, cut short at the
                                // end of the list.
                                for (int j = 0; j < BATCH_SIZE; j++) {
                                    if (i * BATCH_SIZE + j >= allCount) {
                                        break;
                                    }
                                    batch.add(pathList.get(i * BATCH_SIZE + j));
                                }

                                // Throwing here ends the chain through the error subscriber, which
                                // reports -1 with this message.
                                if (batch.isEmpty()) {
                                    throw new RuntimeException("list.isEmpty()");
                                }
                                batchList.add(batch);
                            }
                            return Observable.from(batchList);
                        }
                    })
                    .map(new Func1<List<String>, MyResponse>() {
                        @Override
                        public MyResponse call(List<String> pathList) {
                            MyResponse response = null;

                            try {
                                // The URL is built per batch; when encryption is available, a sign
                                // parameter computed over the unsigned URL is appended.
                                String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=delfile";
                                if(DevProtocolEncryptHelper.isEncryptionAvailable()){
                                    url = url+"&"+ DevProtocolEncryptHelper.buildSignParam(url,1);
                                }

                                // execute() blocks the executor thread until the device answers;
                                // Gson turns Body into a JSON object with a filelist array.
                                okhttp3.Response httpResponse = OkGo.post(url).upJson(new Gson().toJson(new Body(pathList))).execute();


                                // A failure in the request or in parsing leaves response null for
                                // this batch instead of ending the chain. The other batches still
                                // run, and the merge step can tell which ones failed.
                                try {
                                      response = new Gson().fromJson(httpResponse.body().string(), MyResponse.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return response;
                        }
                    })
                    .toList()
                    .map(new Func1<List<MyResponse>, MyResponse>() {
                        @Override
                        public MyResponse call(List<MyResponse> responseList) {

                            // Both flags start true; if responseList were null or empty they would
                            // stay true and the allNull branch would win, giving null. With 3
                            // batches where only the second is null, both end false and the mixed
                            // branch runs.
                            boolean allNull = true;
                            boolean allNonNull = true;
                            if (responseList != null && !responseList.isEmpty()) {
                                for (MyResponse response : responseList) {
                                    allNull &= response == null;
                                    allNonNull &= response != null;
                                }
                            }

                            // Every batch failed, so null makes the subscriber report -1 with
                            // response error.
                            if (allNull) {//有错误或者异常
                                XLLog.d(TAG, "所有response都是null，有错误或者异常");
                                return null;
                            } else if (allNonNull) {//所有response都是非null
                                XLLog.d(TAG, "所有response都是非null，所有操作都成功");
                                MyResponse response = new MyResponse();
                                // rtn is taken from the first batch only, and resultlists are
                                // concatenated in batch order. Paths the device left out of its
                                // lists are not filled in on this branch.
                                response.rtn = responseList.get(0).rtn;
                                response.resultlist = new ArrayList<>();
                                for (MyResponse r : responseList) {
                                    // A batch that answered without a resultlist discards the
                                    // whole merge as null.
                                    if (r.resultlist == null) {
                                        XLLog.d(TAG,"不应该会运行到这里");
                                        return null;
                                    }
                                    response.resultlist.addAll(r.resultlist);
                                }
                                return response;
                            } else {//部分response都是null，通过传入fmgr的pathList和resullist交叉来确定是哪些操作异常
                                XLLog.d(TAG,"部分response都是null，只有部分操作成功");
                                MyResponse response = new MyResponse();
                                // rtn comes from the first batch that answered.
                                for (MyResponse r : responseList) {
                                    if (r != null) {
                                        response.rtn = r.rtn;
                                        break;
                                    }
                                }
                                response.resultlist = new ArrayList<>();
                                // copyList starts as every requested path. Each path reported by
                                // an answered batch is removed, leaving the paths of the batches
                                // that failed.
                                List<String> copyList = new ArrayList<String>(pathList);
                                for (MyResponse r : responseList) {
                                    if (r == null) {
                                        continue;
                                    }
                                    if (r.resultlist == null) {
                                        XLLog.d(TAG,"不应该会运行到这里");
                                        return null;
                                    }
                                    response.resultlist.addAll(r.resultlist);

                                    for (MyResponse.MyResult myResult : r.resultlist) {
                                        if (myResult == null) {
                                            XLLog.d(TAG,"不应该会运行到这里");
                                            return null;
                                        }
                                        // remove(Object) drops one occurrence only, so a path sent
                                        // twice but reported once stays in copyList once and gets
                                        // a synthetic fail entry.
                                        copyList.remove(myResult.path);
                                    }
                                }
                                // Example: 250 paths where batch 2 is null. Batches 1 and 3 report
                                // 150 paths, and the remaining 100 are appended with ECODE_FAIL.
                                for (String path : copyList) {
                                    MyResponse.MyResult myResult = new MyResponse.MyResult();
                                    myResult.result = FmgrErrorCode.ECODE_FAIL.getCode();
                                    myResult.path = path;
                                    response.resultlist.add(myResult);
                                }
                                return response;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<MyResponse>() {
                        @Override
                        public void call(final MyResponse response) {
                            // Releases this call's executor; the error branch does the same.
                            executor.shutdown();

                            if (response == null) {
                                XLLog.d(TAG,"response == null, response error");
                                callback.onResult(-1, "response error", null);
                            } else {
                                //延迟回调
                                AppApplication.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(response.rtn, FmgrErrorCode.messageForCode(response.rtn), response);
                                    }
                                }, pathList.size()<10?500:2200);

                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On the error path the callback gets -1, the throwable's message and
                            // a null response, without delay.
                            executor.shutdown();
                            throwable.printStackTrace();
                            callback.onResult(-1, throwable.getMessage(), null);
                        }
                    });
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            XLLog.g(TAG,e.getMessage());
            callback.onResult(-1, e.getMessage(), null);
        }
    }


    /**
     * Per-batch replies and the merged result share this shape: rtn plus one MyResult per path
     * with its result code.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;

        public static class MyResult extends BaseResponse {
            public int result;
            public String path;
        }

        public List<MyResult> resultlist;
    }

    /**
     * Gson writes the field name as the key, so the request body is an object holding a filelist
     * array of paths.
     */
    private static class Body extends BaseJavaBean {
        public List<String> filelist;

        public Body(List<String> filelist) {
            this.filelist = filelist;
        }
    }

}
