package com.quasavo.parryvaibhav;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

/**
 * The list of downloadable resources (price list, terms, catalogue, offers) that its activity fills.
 */
public class ResourceListFragment extends ListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ResourceArrayAdapter(getActivity(), R.layout.resource_element));
    }
}
