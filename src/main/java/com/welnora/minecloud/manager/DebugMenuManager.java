/*
 * Builds the in-app debug menus from chained AlertDialogs, and they appear only when
 * AppBuildConfig.FLAG_COMBINED is true. bindDebugMenu attaches the entry point to a view. A tap
 * opens the top list, which branches to the switch editor, a list of web pages, a tools list, the
 * log filter and the Coturn port dialog; a long press opens FileManagerActivity. The public static
 * switches are process-wide state that the switch dialog toggles in place, and any class can read
 * them. The log filter dialog installs a listener that stores matching entries in recentLogs, and
 * showLogList later shows them newest first.
 */
package com.welnora.minecloud.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DiskFileAsynOptChecker;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.account.ActivateUserInfoRequest;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui.main.web.WebViewFragment;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.FileManagerActivity;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskManagerActivity;
import com.welnora.minecloud.util.ClipboardUtil;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.RunningModeHelper;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.SharedStackStore;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;

/**
 * 内部调试用
 */
public class DebugMenuManager {

    private static final boolean reservedFlag1 = false;
    private static final boolean reservedFlag2 = false;
    private static final boolean reservedFlag3 = false;
    private static final boolean reservedFlag4 = false;
    private static final boolean reservedFlag5 = false;
    private static final boolean reservedFlag6 = false;
    private static final boolean reservedFlag7 = false;
    private static final boolean reservedFlag8 = false;
    private static final boolean reservedFlag9 = false;

    /**
     * Feature switches held only in memory: each starts false in every process and is flipped by
     * showSwitchSettings, set true by enableAllSwitches and set false by resetSwitches; this class
     * does not save them anywhere.
     */
    public static boolean showCrumbs = false;
    public static boolean canUploadToDir = false;
    public static boolean canCopyFiles = false;
    public static boolean showFileDetail = false;
    public static boolean canDealFileDetail = false;
    public static boolean showFmCloseBtn = false;
    public static boolean canFmDirCollection = false;
    public static boolean showDirSearchResult = false;
    public static boolean isSystemFilePreSort = false;

    /**
     * Text last entered in the log filter dialog, null until the first OpenLog tap; the capture
     * listener reads it on every entry, so a later change alters which entries are kept without
     * reinstalling the listener.
     */
    private static String logKeywordFilter;
    /**
     * Holds the latest matching log entries, oldest at the head and capped at 200 by the listener;
     * the initial capacity of 201 leaves room for the one entry added before the oldest is
     * dropped.
     */
    private static Deque<io.palaima.debugdrawer.timber.model.LogEntry> recentLogs = new ArrayDeque<>(200 + 1);

    /**
     * Wires the debug entry point onto view, and does nothing when debug is off or either argument
     * is null, so the view's listeners stay untouched in that case.
     */
    public static void bindDebugMenu(final Activity activity, View view) {
        if (!isDebugEnabled() || activity == null || view == null) {
            return;
        }

        // A long press skips the menu and opens FileManagerActivity; returning true consumes the
        // press so the click listener does not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isDebugEnabled()) {
                    FileManagerActivity.start(activity);
                    return true;
                }
                return false;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDebugEnabled()) {
                    return;
                }

                // Items map by position to the switch below: 0 opens the switch settings, 1 the
                // web page list in showQuickFunctions, 2 the tools list in showToolsMenu, 3 the
                // log filter and 4 the Coturn ports, so adding or reordering labels means changing
                // the cases to match.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(new String[]{
                        "Debug Switch Setting", "Goto H5 Pages", "Quick Functions", "Debug Logs", "Coturn Status"
                		
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showSwitchSettings(activity);
                                break;
                            case 1:
                            	showQuickFunctions(activity);
                                break;
                            case 2:
                                showToolsMenu(activity);
                                break;
                            case 3:
                                showLogFilterDialog(activity);
                                break;
                            case 4:
                            	showCoturnStatus(activity);
                            	break;
                            // Reached only if an index beyond the five labels is delivered; it
                            // opens the file manager.
                            default:
                                FileManagerActivity.start(activity);
                                break;
                        }
                    }
                });

                // The title marks which environment RunningModeHelper reports, 正式环境 for production
                // and 测试环境 for test mode, followed by a fixed suffix.
                String debug = !RunningModeHelper.isTestMode(activity) ? "正式环境" : "测试环境";
                // Logs the channel read from the application meta-data for diagnosis only; it does
                // not change the dialog.
                XLLog.d("AppSwitchManager", "Release-" + AppApplication.getMetaData("UMENG_CHANNEL"));
                builder.setTitle(debug + "-release-GB-meizu");

                builder.show();
            }
        });
    }

    /**
     * Gate checked by bindDebugMenu, its listeners and showSwitchSettings; it just returns the
     * build-time AppBuildConfig.FLAG_COMBINED flag.
     */
    private static boolean isDebugEnabled() {
        return AppBuildConfig.FLAG_COMBINED;
    }

    /**
     * Tools list: 0 lists pending move or copy tasks, 1 shows the shared stack map with a shortcut
     * to the saved directory list, and 2 starts the QR scanner.
     */
    private static void showToolsMenu(final Activity activity) {
        final String[] items = new String[]{
                "MoveCopyFile Tasks", "SharedStackHelper Map", "Scan QRCode" };
        new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // Snapshots the task list as strings through each OptInfo's
                                // toString; the dialog has no click handler, so it is read-only
                                // and does not update while open.
                                List<DiskFileAsynOptChecker.OptInfo> list = DiskFileAsynOptChecker
                                        .getInstance().getOptTasks();
                                String[] ids = new String[list.size()];
                                for (int i = 0; i < list.size(); i++) {
                                    ids[i] = list.get(i).toString();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        activity);
                                builder.setItems(ids, null);
                                builder.show();
                                break;
                            }

                            case 1: {
                                // Prints the whole map from getAllStacks as text; DirCollection
                                // calls showDirCollectionDialog with no listener, so choosing a
                                // directory there opens DiskManagerActivity.
                                new AlertDialog.Builder(activity)
                                        .setMessage(
                                                "Map:\n"
                                                        + SharedStackStore.getInstance()
                                                                .getAllStacks())
                                        .setPositiveButton(
                                                "DirCollection",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        showDirCollectionDialog(
                                                                activity, null);
                                                    }
                                                })
                                        .setNegativeButton("Cancel", null)
                                        .show();
                                break;
                            }

                            case 2: {
                                QRCodeScannerActivity.startScanner(activity, -1);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Lists web pages plus one dialog; each page URL is built from an ApiEndpoints base and a
     * localized title, opened in WebViewActivity and echoed in a long toast for checking.
     */
    private static void showQuickFunctions(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new String[]{ activity.getString(R.string.main_frag_setting_my_download_privilege),
        		activity.getString(R.string.main_frag_setting_my_coins_plan),
        		activity.getString(R.string.main_frag_setting_my_crystal),
        		activity.getString(R.string.main_frag_setting_my_coins_1),
        		activity.getString(R.string.main_frag_setting_help),
        		activity.getString(R.string.cloud_storage_userinfo_change),
        		"Show User Agreement Dialog"
        			}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							// This base takes the title as its first query parameter, so it joins
							// with ?; cases 2 to 4 append &title= directly, so those bases must
							// already end in a query for the URL to be well formed.
							final String url = ApiEndpoints.SPEEDUP_URL + "?title="
									+ activity.getString(R.string.main_frag_setting_my_download_privilege);
							WebViewActivity.start(activity, url);
							ToastUtil2.showLong(activity.getString(R.string.open_webview) + url);
							break;
						}
						case 1: {
				            // Needs a bound device: with an empty device id nothing happens and no
				            // toast appears. Otherwise the page waits for getUserInfo, whose order
				            // value becomes the type parameter, and any non-success code shows a
				            // failure toast instead.
				            if (!TextUtils.isEmpty(DeviceManager.getInstance().getDeviceId())) {
				                ActivateUserInfoRequest.getUserInfo(DeviceManager.getInstance().getDeviceId(), new ActivateUserInfoRequest.UserInfoCallback() {
				                    @Override
				                    public void onResult(int errorCode, String errorMsg, int order) {
				                        if (errorCode == ErrorCode.SUCCEED.getCode()) {
				                            final String url = ApiEndpoints.WKJLJH_URL +
				                                    "?type=" + order + "&title=" + activity.getString(R.string.main_frag_setting_my_coins_plan);
				        					WebViewActivity.start(activity, url);
				        					ToastUtil2.showLong(activity.getString(R.string.open_webview) + url);
				                        } else {
				                            ToastUtil2.showLongRes(R.string.main_frag_setting_my_coins_fail);
				                        }
				                    }
				                });
				            }
							break;
						}
						case 2: {
							final String url = ApiEndpoints.WKJH_INDEX_URL + "&title=" +
									activity.getString(R.string.main_frag_setting_my_crystal);							//我的水晶
							WebViewActivity.start(activity, url);
							ToastUtil2.showLong(activity.getString(R.string.open_webview) + url);
							break;
						}
						case 3: {
							final String url = ApiEndpoints.WKB_INDEX_URL + "&title=" +
									activity.getString(R.string.main_frag_setting_my_coins_1);
							WebViewActivity.start(activity, url);
							ToastUtil2.showLong(activity.getString(R.string.open_webview) + url);
							break;
						}
						case 4: {
							final String url = ApiEndpoints.FAQ_INDEX_URL + "&title=" +
									activity.getString(R.string.main_frag_setting_help);								//帮助
							WebViewActivity.start(activity, url);
							ToastUtil2.showLong(activity.getString(R.string.open_webview) + url);
							break;
						}
						case 5: {
							// Opens SET_PARAMS_URL unchanged; its toast uses the user-info-change
							// label rather than the open_webview prefix.
							final String url = ApiEndpoints.SET_PARAMS_URL;
							WebViewActivity.start(activity, url);
							ToastUtil2.showLong(activity.getString(R.string.cloud_storage_userinfo_change) + url);
							break;
						}
						case 6: {
							// Shows the agreement page as a cancelable dialog fragment; the cast
							// requires activity to be a FragmentActivity, and any other Activity
							// throws ClassCastException here.
							WebViewFragment dialogFragment = WebViewFragment.newDialogInstance("https://agreement.example/b/protocal.html", 5);
							dialogFragment.showFragmentCancelable(activity, ((FragmentActivity) activity).getSupportFragmentManager(), true);
							break;
						}
						default:
							break;
						}
					}
				});
        builder.show();
    }
    
    /**
     * Shows the local ports of the two Coturn channels, index 0 labelled main and index 1 labelled
     * deputy, and offers to close either one; the ports are read once when the dialog opens, so
     * the text does not change after a close.
     */
    private static void showCoturnStatus(final Activity activity){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Coturn 连接状态");

        int mainCotPort = Coturn.getLocalPort(0);
        int deputyCotPort = Coturn.getLocalPort(1);

        builder.setMessage(String.format("主通道端口号：%s；\n副通道端口号：%s。",mainCotPort,deputyCotPort));
        builder.setPositiveButton("关闭主通道", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each button closes one channel by index and then dismisses the dialog without
				// reporting a result.
				Coturn.close(activity,0);
			}
		});
        builder.setNeutralButton("关闭副通道", new DialogInterface.OnClickListener() {			
        	@Override
 			public void onClick(DialogInterface dialog, int which) {
 				Coturn.close(activity,1);
 			}
		});
        builder.show();
    }

    /**
     * Checks the debug flag itself, so callers outside bindDebugMenu are gated too. Each label
     * shows a switch's value at the time the dialog is built; a tap toggles that one field and
     * closes the list, so the dialog must be reopened to see the new value.
     */
    public static void showSwitchSettings(Context context) {
        if (!isDebugEnabled()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Click Item To Switch Setting");
        builder.setItems(new String[]{
                showCrumbs ? "Now ShowCrumbs : Yes" : "Now ShowCrumbs : No",
                canUploadToDir ? "Now CanUploadToDir : Yes" : "Now CanUploadToDir : No",
                canCopyFiles ? "Now CanCopyFiles : Yes" : "Now CanCopyFiles : No",
                showFileDetail ? "Now ShowFileDetail : Yes" : "Now ShowFileDetail : No",
                canDealFileDetail ? "Now CanDealFileDetail : Yes" : "Now CanDealFileDetail : No",
                showFmCloseBtn ? "Now showFmCloseBtn : Yes" : "Now showFmCloseBtn : No",
                canFmDirCollection ? "Now canFmDirCollection : Yes" : "Now canFmDirCollection : No",
                showDirSearchResult ? "Now showDirSearchResult : Yes" : "Now showDirSearchResult : No",
                isSystemFilePreSort ? "Now isSystemFilePreSort : Yes" : "Now isSystemFilePreSort : No",
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Case numbers must follow the label order above; an index outside 0 to 8 changes
                // nothing.
                switch (which) {
                    case 0 :
                        showCrumbs = !showCrumbs;
                        break;
                    case 1 :
                        canUploadToDir = !canUploadToDir;
                        break;
                    case 2 :
                        canCopyFiles = !canCopyFiles;
                        break;
                    case 3 :
                        showFileDetail = !showFileDetail;
                        break;
                    case 4 :
                        canDealFileDetail = !canDealFileDetail;
                        break;
                    case 5 :
                        showFmCloseBtn = !showFmCloseBtn;
                        break;
                    case 6 :
                        canFmDirCollection = !canFmDirCollection;
                        break;
                    case 7 :
                        showDirSearchResult = !showDirSearchResult;
                        break;
                    case 8 :
                        isSystemFilePreSort = !isSystemFilePreSort;
                        break;
                }
            }
        });

        // Open All and Reset set all nine switches at once, through enableAllSwitches and
        // resetSwitches respectively.
        builder.setPositiveButton("Open All", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enableAllSwitches();
            }
        });

        builder.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSwitches();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Callback for showDirCollectionDialog; index is the position in the filtered list shown, not
     * in the stored stack.
     */
    public interface DirSelectListener {
        void onItemSelected(int index, String path);
    }

    /**
     * Lists directories saved under the key_disk_dir_collection stack. Entries whose local path is
     * empty are dropped first, so indexes can differ from the stack: with three stored paths where
     * the second converts to empty, the dialog shows two items and index 1 is the third path. With
     * a null listener a tap opens DiskManagerActivity on the chosen path; otherwise the listener
     * receives it.
     */
    public static void showDirCollectionDialog(final Activity activity, final DirSelectListener listener) {
        List<String> list = SharedStackStore.getInstance().getStack("key_disk_dir_collection");

        final List<String> paths = new ArrayList<>();
        for (String path : list) {
            path = DiskFileUtil.toLocalPath(path);
            if (!TextUtils.isEmpty(path)) {
                paths.add(path);
            }
        }

        // Labels use the display form while paths keeps the local form, index for index, so the
        // handler maps which back to a local path.
        final String[] dirs = new String[paths.size()];
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = DiskFileUtil.toDisplayPath(paths.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(dirs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String path = paths.get(which);

                if (listener == null) {
                    if (TextUtils.isEmpty(path)) {
                        ToastUtil2.show("The Path Not Exists");
                    } else {
                        DiskManagerActivity.start(activity, path, null);
                    }
                } else {
                    listener.onItemSelected(which, path);
                }
            }
        });
        builder.show();
    }

    /**
     * Case-insensitive substring test for the log filter; a null tag, message or keyword counts as
     * no match, while an empty keyword matches any non-null string.
     */
    private static boolean containsIgnoreCase(String string, String word) {
        if (string == null || word == null) {
            return false;
        }
        return string.toLowerCase().contains(word.toLowerCase());
    }

    private static void enableAllSwitches() {
        showCrumbs = true;
        canUploadToDir = true;
        canCopyFiles = true;
        showFileDetail = true;
        canDealFileDetail = true;
        showFmCloseBtn = true;
        canFmDirCollection = true;
        showDirSearchResult = true;
        isSystemFilePreSort = true;
    }

    private static void resetSwitches() {
        showCrumbs = false;
        canUploadToDir = false;
        canCopyFiles = false;
        showFileDetail = false;
        canDealFileDetail = false;
        showFmCloseBtn = false;
        canFmDirCollection = false;
        showDirSearchResult = false;
        isSystemFilePreSort = false;
    }

    /**
     * OpenLog applies the typed text, ShowLog lists the captured entries, and CloseLog clears them
     * and removes the listener. Text containing a comma is saved as a file configuration instead
     * of starting in-memory capture.
     */
    private static void showLogFilterDialog(final Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        final EditText editText = new EditText(activity);
        editText.setSingleLine();
        editText.setWidth(ScreenUtils2.dipToPixels(activity, 270f));
        // Prefills the last filter and places the cursor at its end.
        editText.setText(logKeywordFilter == null ? "" : logKeywordFilter);
        editText.setSelection(editText.getText().length());

        int margin = ScreenUtils2.dipToPixels(activity, 15f);
        container.setPadding(margin, 0, margin, 0);
        container.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("" +
                "Input keyword intercept not use logs , Support “|” sign .\n" +
                "When input “word,true/false” , will save logs to file .")
                .setView(container)
                .setPositiveButton("OpenLog", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before branching, so if a listener is already installed, the
                        // comma form also becomes its filter text.
                        logKeywordFilter = editText.getText().toString();
                        if (logKeywordFilter.contains(",")) {
                            // 保存debug日志配置
                            try {
                                // Splits at the first comma only: "net,true" gives filter "net"
                                // and true, and "a,b,c" gives "a" and "b,c". Boolean.valueOf
                                // yields true only for "true" in any letter case, so any other
                                // second part saves false.
                                String[] strArry = logKeywordFilter.split(",", 2);
                                String filter = strArry[0];
                                boolean isMatchLogMsg = Boolean.valueOf(strArry[1]);

                                // Writes filter and isMatchLogMsg as indented JSON to
                                // cache/logs/config.json under the app data root; the toast says
                                // it applies after a restart, and any in-memory listener is left
                                // as it was.
                                File dir = new File(AppApplication.getAppDataRoot() + "/cache/logs");
                                File file = new File(dir, "config.json");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("filter", filter);
                                jsonObject.put("isMatchLogMsg", isMatchLogMsg);
                                FileUtils.writeStringToFile(file, jsonObject.toString(4), "UTF-8");
                                ToastUtil2.show("设置debug日志打印成功，重启app生效");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // 在内存中记录匹配关键字的日志
                            recentLogs.clear();
                            // recentLogs is cleared just before this, so a new capture starts from
                            // an empty buffer; setting the listener replaces any earlier one, so
                            // only one capture runs at a time.
                            io.palaima.debugdrawer.timber.data.LumberYard.getInstance(activity).setOnLogListener(new io.palaima.debugdrawer.timber.data.LumberYard.OnLogListener() {
                                @Override
                                public void onLog(io.palaima.debugdrawer.timber.model.LogEntry logEntry) {
                                    if (logEntry != null) {
                                        boolean matched = true;
                                        // An empty filter keeps every entry. Otherwise the filter
                                        // splits on "|", and an entry is kept if its tag or message
                                        // contains any part, ignoring case. For example,
                                        // "net|disk" keeps entries mentioning either word. An
                                        // empty part such as "a||b" matches everything.
                                        if (!TextUtils.isEmpty(logKeywordFilter)) {
                                            matched = false;
                                            String[] strs = logKeywordFilter.split("\\|");
                                            for (String s : strs) {
                                                if (containsIgnoreCase(logEntry.getTag(), s) || containsIgnoreCase(logEntry.getMessage(), s)) {
                                                    matched = true;
                                                    break;
                                                }
                                            }
                                        }

                                        // Appends the newest entry at the tail and trims from the
                                        // head once the size passes 200, keeping only the latest
                                        // 200 matches.
                                        if (matched) {
                                            recentLogs.addLast(logEntry);
                                            if (recentLogs.size() > 200) {
                                                recentLogs.removeFirst();
                                            }
                                        }
                                    }
                                }
                            });
                            ToastUtil2.show("Open Log Success");
                        }
                    }
                })
                .setNeutralButton("ShowLog", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLogList(activity);
                    }
                })
                .setNegativeButton("CloseLog", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears captured entries and removes the listener but keeps
                        // logKeywordFilter, so the dialog prefills it next time.
                        recentLogs.clear();
                        io.palaima.debugdrawer.timber.data.LumberYard.getInstance(activity).setOnLogListener(null);
                        ToastUtil2.show("Close Log Success");
                    }
                })
                .show();
    }

    /**
     * Copies the deque first so the list stays fixed while the dialog shows, then reverses it:
     * entries captured as A, B, C appear as C, B, A. Tapping an item copies its text, separator
     * included, to the clipboard, and Refresh opens a new dialog from the current buffer.
     */
    private static void showLogList(final Activity activity) {
        if (recentLogs != null) {
            final List<io.palaima.debugdrawer.timber.model.LogEntry> logEntries = new ArrayList<>(recentLogs);

            final String[] logs = new String[logEntries.size()];
            for (int i = 0; i < logs.length; i++) {
                io.palaima.debugdrawer.timber.model.LogEntry entry = logEntries.get(logEntries.size() - 1 - i);
                if (entry != null) {
                    logs[i] = entry.prettyPrint() + "\n-------";
                } else {
                    logs[i] = "-------";
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(logs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardUtil.copyText(activity, logs[which]);
                    ToastUtil2.show("Copy To Clipboard Success");
                }
            });
            builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLogList(activity);
                }
            });
            builder.setNegativeButton("Cancel", null).show();
        }
    }
}
