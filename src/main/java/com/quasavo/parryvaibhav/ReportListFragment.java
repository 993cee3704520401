package com.quasavo.parryvaibhav;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

/**
 * The list of uploaded invoices that InvReportActivity fills.
 */
public class ReportListFragment extends ListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ReportArrayAdapter(getActivity(), R.layout.report_element));
    }
}
