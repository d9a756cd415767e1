/*
 * Strip of six document-type tabs placed inside DiskDocFragment. A click highlights only the
 * chosen tab, writes its index into the parent's filterType and calls the parent's refresh2. When
 * the view is created, the ALL tab is highlighted and filterType is reset to 0 without a refresh.
 * setDiskFragment must be called before the user taps; otherwise taps change only the highlight.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.classify;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseFragment;

/**
 * 文档类型选择面板
 */
@Deprecated
public class DocTypeFragment extends BaseFragment implements View.OnClickListener {

    private TextView allView;
    private TextView docView;
    private TextView xlsView;
    private TextView pptView;
    private TextView pdfView;
    private TextView txtView;

    private DiskDocFragment diskFragment;

    public static DocTypeFragment newInstance() {
        return new DocTypeFragment();
    }

    /**
     * The click path always refreshes the parent list.
     */
    private void selectTab(int tabIndex) {
        updateTab(tabIndex, true);
    }

    /**
     * For an index from 0 to 5, exactly one view ends up selected. Any other index clears every
     * highlight but is still written to filterType, where matchesFilter treats it like ALL.
     */
    private void updateTab(int tabIndex, boolean needRefreshList) {
        allView.setSelected(tabIndex == 0);
        docView.setSelected(tabIndex == 1);
        xlsView.setSelected(tabIndex == 2);
        pptView.setSelected(tabIndex == 3);
        pdfView.setSelected(tabIndex == 4);
        txtView.setSelected(tabIndex == 5);

        /**
         * 更新当前网盘文档列表
         */
        if (diskFragment != null) {
            // The tab index is used directly as the filter value. For example, the PDF tab passes
            // 4, which is TYPE_PDF, so tab indexes and TYPE_* constants must stay in step.
            diskFragment.filterType = tabIndex;
            if (needRefreshList) {
                diskFragment.refresh2();
            }
        }
    }

    /**
     * Stores a plain reference. DiskDocFragment sets it before committing this fragment.
     */
    public void setDiskFragment(DiskDocFragment diskFragment) {
        this.diskFragment = diskFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_doc_type_tabs;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clicks on views with any other id do nothing here.
        switch (view.getId()) {
            case R.id.tv_doc_type_all:
                selectTab(DiskDocFragment.TYPE_ALL);
                break;
            case R.id.tv_doc_type_doc:
                selectTab(DiskDocFragment.TYPE_DOC);
                break;
            case R.id.tv_doc_type_xls:
                selectTab(DiskDocFragment.TYPE_XLS);
                break;
            case R.id.tv_doc_type_ppt:
                selectTab(DiskDocFragment.TYPE_PPT);
                break;
            case R.id.tv_doc_type_pdf:
                selectTab(DiskDocFragment.TYPE_PDF);
                break;
            case R.id.tv_doc_type_txt:
                selectTab(DiskDocFragment.TYPE_TXT);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view lookups must come before updateTab below, which calls setSelected on every one
        // of these fields.
        this.allView = (TextView) view.findViewById(R.id.tv_doc_type_all);
        this.docView = (TextView) view.findViewById(R.id.tv_doc_type_doc);
        this.xlsView = (TextView) view.findViewById(R.id.tv_doc_type_xls);
        this.pptView = (TextView) view.findViewById(R.id.tv_doc_type_ppt);
        this.pdfView = (TextView) view.findViewById(R.id.tv_doc_type_pdf);
        this.txtView = (TextView) view.findViewById(R.id.tv_doc_type_txt);

        this.allView.setOnClickListener(DocTypeFragment.this);
        this.docView.setOnClickListener(DocTypeFragment.this);
        this.xlsView.setOnClickListener(DocTypeFragment.this);
        this.pptView.setOnClickListener(DocTypeFragment.this);
        this.pdfView.setOnClickListener(DocTypeFragment.this);
        this.txtView.setOnClickListener(DocTypeFragment.this);
        // false here: only the highlight and filterType are reset, and refresh2 is not called
        // while the view is being created.
        updateTab(DiskDocFragment.TYPE_ALL, false);
    }

}
