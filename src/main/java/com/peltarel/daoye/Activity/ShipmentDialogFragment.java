/*
 * Dialog for entering a shipment number and courier company name, offering recently used company
 * names as tappable tags that fill the company field. The host activity must implement
 * OnShipmentSaveListener, or onAttach throws. Saving checks that both fields are non-empty and
 * puts a new company name at the front of the stored list. It keeps at most five names, saves the
 * list under its preference key, passes company and number to the host and closes. Recent names
 * are loaded lazily and cached in one list that getCompanies, the tag click handler and saving all
 * share.
 */
package com.peltarel.daoye.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;

import java.util.ArrayList;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

public class ShipmentDialogFragment extends DialogFragment
{
    private OnShipmentSaveListener saveCallback;
    private String presetShipmentNo;
    private EditText shipmentNoInput;
    private EditText companyNameInput;

    private TagView companyTagView;

    private ArrayList<String> companies;

    /**
     * Loads from storage only on first use; later calls return the same cached list, which
     * onSaveClicked modifies in place.
     */
    public ArrayList<String> getCompanies()
    {
        if (companies == null) {
            companies = AppHelper.getStringList(getActivity(), "SP_SHIPMENT_COMPANY_KEY");
        }
        return companies;
    }

    /**
     * Must be called before the view is created, since the value is copied into the input field
     * only in onCreateView.
     */
    public void setPresetShipmentNo(String shipmentNo) {
        this.presetShipmentNo = shipmentNo;
    }

    /**
     * Persists the list and replaces the cache, so later getCompanies calls return this list
     * without reloading.
     */
    public void setCompanies(ArrayList<String> companies)
    {
        AppHelper.saveStringList(getActivity(), "SP_SHIPMENT_COMPANY_KEY", companies);
        this.companies = companies;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // The cast ties the dialog to its host; a host without the interface fails here with a
            // message naming the activity.
            saveCallback = (OnShipmentSaveListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShipmentSaveListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Keeps the keyboard hidden when the dialog opens and pans the window, not resizing it,
        // when the keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_shipment_dialog, container, false);
        companyNameInput = (EditText)rootView.findViewById(R.id.et_company_name);
        shipmentNoInput = (EditText)rootView.findViewById(R.id.et_shipment_no);
        companyTagView = (TagView)rootView.findViewById(R.id.tagview);

        shipmentNoInput.setText(presetShipmentNo);

        // Tags are built from the cached list in order, so a tag's position can index getCompanies
        // directly in the click handler below.
        String[] values = new String[getCompanies().size()];
        companyTagView.a(getCompanies().toArray(values));
        companyTagView.setOnTagClickListener(new OnTagClickListener()
        {
            @Override
            public void onTagClick(Tag tag, int position) {
                companyNameInput.setText(getCompanies().get(position));
            }
        });

        // Tapping the mask area around the content closes the dialog without saving.
        rootView.findViewById(R.id.mask_area).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        rootView.findViewById(R.id.iv_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSaveClicked(v);
            }
        });
        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach so a late save click does nothing rather than call a detached host.
        saveCallback = null;
    }

    public void onSaveClicked(View view) {
        // Does nothing when no host is attached. Otherwise an empty shipment number is reported
        // before an empty company name, and only one message shows per click.
        if (saveCallback != null) {
            String shipmentNo = shipmentNoInput.getText().toString();
            String companyName = companyNameInput.getText().toString();
            if (AppHelper.isNullOrEmpty(shipmentNo)) {
                (new AlertDialog.Builder(getActivity())).setTitle("提示")
                        .setMessage("请填写快递单号")
                        .setPositiveButton("确定", null).show();
            }
            else if (AppHelper.isNullOrEmpty(companyName)) {
                (new AlertDialog.Builder(getActivity())).setTitle("提示")
                    .setMessage("请填写快递公司名称")
                        .setPositiveButton("确定", null).show();
            }
            else {
                ArrayList<String> companies = getCompanies();
                // A name already in the list keeps its position; only new names go to the front.
                // With A to E stored, saving F gives F, A, B, C, D, E, and the loop then drops
                // index 5 to leave F, A, B, C, D.
                if (!companies.contains(companyName)) {
                    companies.add(0, companyName);
                }
                // Only the 5 most recent companies are kept.
                while (companies.size() > 5) {
                    companies.remove(5);
                }
                setCompanies(companies);
                // The host is notified after the company list is saved, then the dialog closes.
                saveCallback.onShipmentSaved(companyName, shipmentNo);
                dismiss();
            }
        }
    }

    public interface OnShipmentSaveListener
    {
        void onShipmentSaved(String company, String shipmentNo);
    }
}
