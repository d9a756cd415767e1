/*
 * Shows a row of six tab labels that pick which suffix group DiskDocFragment lists. Each click
 * goes through setSelectedType to applySelection. applySelection marks exactly one label as
 * selected, stores the type in the parent's docType and calls the parent's reload. The parent
 * reference arrives only through setDocFragment, which DiskDocFragment calls right after
 * newInstance. When the reference is missing, the main activity is started again instead.
 */
package com.welnora.minecloud.ui.cloud.diskclassify;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.ui.activity.MainActivity;
import com.welnora.minecloud.util.XLLog;

/**
 * 类型选择
 */

public class DocTypeFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvAll;
    private TextView tvDoc;
    private TextView tvXls;
    private TextView tvPpt;
    private TextView tvPdf;
    private TextView tvTxt;

    /**
     * Null whenever this fragment was created without a call to setDocFragment, for example after
     * the system recreates it, because the field is not saved.
     */
    private DiskDocFragment docFragment;

    private void setSelectedType(int type) {
        applySelection(type, true);
    }

    /**
     * Each label's selected state is the comparison with type, so one label ends up selected for
     * the six TYPE_ constants and none for any other value. reloadDoc false only updates the
     * labels and docType.
     */
    private void applySelection(int type, boolean reloadDoc) {
        tvAll.setSelected(type == DiskDocFragment.TYPE_ALL);
        tvDoc.setSelected(type == DiskDocFragment.TYPE_DOC);
        tvXls.setSelected(type == DiskDocFragment.TYPE_XLS);
        tvPpt.setSelected(type == DiskDocFragment.TYPE_PPT);
        tvPdf.setSelected(type == DiskDocFragment.TYPE_PDF);
        tvTxt.setSelected(type == DiskDocFragment.TYPE_TXT);

        if(null != docFragment){
            docFragment.docType = type;
            if (reloadDoc) {
                docFragment.reload();
            }
        }else{
            XLLog.f(TAG,"switchDocType 主页Activity被系统回收了，将重新加载");
            Context context = AppApplication.getAppContext();
            Intent intent = new Intent(context,MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }



    public static DocTypeFragment newInstance() {
        return new DocTypeFragment();
    }

    public void setDocFragment(DiskDocFragment docFragment) {
        this.docFragment = docFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_doc_type_tabs;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks from views other than the six tabs fall through with no change to the selection
        // or the parent.
        switch (v.getId()) {
            case R.id.tv_doc_type_all:
                setSelectedType(DiskDocFragment.TYPE_ALL);
                break;
            case R.id.tv_doc_type_doc:
                setSelectedType(DiskDocFragment.TYPE_DOC);
                break;
            case R.id.tv_doc_type_xls:
                setSelectedType(DiskDocFragment.TYPE_XLS);
                break;
            case R.id.tv_doc_type_ppt:
                setSelectedType(DiskDocFragment.TYPE_PPT);
                break;
            case R.id.tv_doc_type_pdf:
                setSelectedType(DiskDocFragment.TYPE_PDF);
                break;
            case R.id.tv_doc_type_txt:
                setSelectedType(DiskDocFragment.TYPE_TXT);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAll = (TextView) view.findViewById(R.id.tv_doc_type_all);
        tvDoc = (TextView) view.findViewById(R.id.tv_doc_type_doc);
        tvXls = (TextView) view.findViewById(R.id.tv_doc_type_xls);
        tvPpt = (TextView) view.findViewById(R.id.tv_doc_type_ppt);
        tvPdf = (TextView) view.findViewById(R.id.tv_doc_type_pdf);
        tvTxt = (TextView) view.findViewById(R.id.tv_doc_type_txt);
        tvAll.setOnClickListener(this);
        tvDoc.setOnClickListener(this);
        tvXls.setOnClickListener(this);
        tvPpt.setOnClickListener(this);
        tvPdf.setOnClickListener(this);
        tvTxt.setOnClickListener(this);
        // Each newly created view starts on the All tab and resets the parent's docType to
        // TYPE_ALL without fetching or refiltering.
        applySelection(DiskDocFragment.TYPE_ALL, false);
    }
}
