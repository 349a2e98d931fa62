/*
 * Shows a single FAQ entry. getInstance stores the item in the fragment's argument bundle under
 * "faq", and onCreateView reads it back to fill the question and answer views. The close button
 * pops the back stack to return to the previous screen.
 */
package com.zennelio.app.fragment.help;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.FaqItem;

public class FaqDetailsFragment extends Fragment {

    FaqItem item;

    /**
     * Passing the item through the arguments bundle lets it survive fragment recreation, which a
     * constructor field would not. FaqItem must be Serializable for putSerializable.
     */
    public static FaqDetailsFragment getInstance(FaqItem item) {
        FaqDetailsFragment f = new FaqDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("faq", item);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.faq_s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_faqdetails, null);
        // This relies on the fragment having been built by getInstance; without arguments,
        // getArguments() returns null here.
        item = (FaqItem) getArguments().getSerializable("faq");
        ((TextView)root.findViewById(R.id.textFaq)).setText(item.question);
        ((TextView)root.findViewById(R.id.textAnswer)).setText(item.answer);
        root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the replace transaction that FaqFragment added with addToBackStack, so
                // the list shows again.
                getFragmentManager().popBackStack();
            }
        });
        return root;
    }
}
