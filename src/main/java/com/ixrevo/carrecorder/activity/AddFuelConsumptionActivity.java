/*
 * Form that adds a new refuel record or edits an existing one. A non-blank "fuelId" extra selects
 * edit mode: the fields are filled from string extras and OK updates that record. Without it, the
 * date defaults to today and OK inserts a new record. Litres are recalculated from amount and unit
 * price as either is typed. OK checks that four fields are filled and numeric, asks
 * FuelConsumptionDao whether the record is wrong, writes it, then brings FuelConsumptionActivity
 * to the front and finishes; Cancel returns the same way without saving.
 */
package com.ixrevo.carrecorder.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrevo.carrecorder.DateDialog;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.FuelConsumptionDao;
import com.ixrevo.carrecorder.entity.FuelConsumption;
import com.ixrevo.carrecorder.util.DatabaseHelper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AddFuelConsumptionActivity extends Activity {
    /**
     * Holds the refuel date as "yyyy/MM/dd" text, set by default, by the extras or by the date
     * dialog; the save stores this text as it is, without parsing it.
     */
    EditText refuelTimeEdit;
    EditText mileageEdit;
    EditText unitPriceEdit;
    EditText amountEdit;
    EditText litreEdit;
    EditText markEdit;
    Spinner fuelTypeSpinner;
    Button okButton;
    Button cancelButton;
    /**
     * Id of the record being edited; null or blank means a new record, and both init and the OK
     * handler branch on this same test.
     */
    String fuelId;
    /**
     * Refuel time is stored at day precision ("yyyy/MM/dd"). The creation stamp (createTimeFormat)
     * has second precision. These static instances are shared but only used from UI callbacks.
     */
    static final Format format = new SimpleDateFormat("yyyy/MM/dd");
    static final Format createTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Created in init on the writable database; the OK handler uses it for the check and for the
     * write.
     */
    FuelConsumptionDao fuelConsumptionDao;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fuel_consumption);
        init();
    }

    /**
     * Must run after setContentView, since the view lookups need the inflated layout. It opens the
     * DAO, fills the fields and only then attaches the listeners, so filling the fields does not
     * pass through the litre watcher.
     */
    private void init(){
        DatabaseHelper dbHelper = DatabaseHelper.newInstance(AddFuelConsumptionActivity.this);
        fuelConsumptionDao = new FuelConsumptionDao(dbHelper.getWritableDatabase());
        refuelTimeEdit = (EditText)findViewById(R.id.editText1);
        mileageEdit = (EditText)findViewById(R.id.editText2);
        unitPriceEdit = (EditText)findViewById(R.id.editText4);
        amountEdit = (EditText)findViewById(R.id.editText5);
        litreEdit = (EditText)findViewById(R.id.editText6);
        markEdit = (EditText)findViewById(R.id.editText7);
        okButton = (Button)findViewById(R.id.button_ok);
        cancelButton = (Button)findViewById(R.id.button_cancel);
        fuelId = this.getIntent().getStringExtra("fuelId");
        // Trimming makes a blank id count as a new record. All extras are read as strings, and a
        // missing extra leaves its field empty, since setText with null shows nothing.
        if(fuelId!=null && fuelId.trim().length()>0){
            String refuelTime = getIntent().getStringExtra("refuelTime");
            String mileage = getIntent().getStringExtra("mileage");
            String unitPrice = getIntent().getStringExtra("unitPrice");
            String litre = getIntent().getStringExtra("litre");
            String amount = getIntent().getStringExtra("amount");
            String mark = getIntent().getStringExtra("mark");

            refuelTimeEdit.setText(refuelTime);
            mileageEdit.setText(mileage);
            unitPriceEdit.setText(unitPrice);
            litreEdit.setText(litre);
            amountEdit.setText(amount);
            markEdit.setText(mark);
        }else{
            // A new record starts with today's date at day precision.
            Date currentTime = new Date();
            refuelTimeEdit.setText(format.format(currentTime));
        }
        setListener();
    }



    private void setListener(){
        // The focus listener opens the date dialog when the field gains focus; the click listener
        // covers later taps while the field already holds focus, which bring no new focus change.
        refuelTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    openDateDialog();
                }
            }
        });
        refuelTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateDialog();
            }
        });
        // One watcher on both fields, so a change to either updates the litres.
        TextWatcher litreWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Litres are recomputed as amount / unit price, rounded to two decimals with a
                // point whatever the locale, as the save parses them. For example, 300 and 6.5
                // give "46.15". If either field is empty, not a number or not above zero, the
                // litre field keeps its previous text.
                String unitPrice = AddFuelConsumptionActivity.this.unitPriceEdit.getText().toString();
                String amount = AddFuelConsumptionActivity.this.amountEdit.getText().toString();
                if(!"".equals(unitPrice) && !"".equals(amount)){
                    try {
                        Float unitPriceFloat = Float.valueOf(unitPrice);
                        Float amountFloat = Float.valueOf(amount);
                        if(unitPriceFloat>0 && amountFloat>0){
                            AddFuelConsumptionActivity.this.litreEdit.setText(String.format(Locale.US, "%.2f",amountFloat/unitPriceFloat));
                        }
                    } catch (NumberFormatException e) {
                        // A number still being typed, such as ".", leaves the litres as they are.
                    }
                }
            }
        };
        unitPriceEdit.addTextChangedListener(litreWatcher);
        amountEdit.addTextChangedListener(litreWatcher);
        // Fields are checked in the order mileage, unit price, amount, litres; the first empty one
        // shows its own toast and stops the save, leaving the form open.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FuelConsumption fuelConsumption = new FuelConsumption();
                String mileageString = mileageEdit.getText().toString();
                if("".equals(mileageString)){
                    Toast.makeText(AddFuelConsumptionActivity.this,R.string.please_input_odometer_reading,Toast.LENGTH_LONG).show();
                    return;
                }
                String unitPriceString=unitPriceEdit.getText().toString();
                if("".equals(unitPriceString)){
                    Toast.makeText(AddFuelConsumptionActivity.this,R.string.please_input_unit_price,Toast.LENGTH_LONG).show();
                    return;
                }
                String amountString = amountEdit.getText().toString();
                if("".equals(amountString)){
                    Toast.makeText(AddFuelConsumptionActivity.this,R.string.please_input_total_price,Toast.LENGTH_LONG).show();
                    return;
                }
                String litreString = litreEdit.getText().toString();
                if("".equals(litreString)){
                    Toast.makeText(AddFuelConsumptionActivity.this,R.string.please_input_how_much_fuel,Toast.LENGTH_LONG).show();
                    return;
                }
                // Mileage must be an integer, while the other numbers are floats; a field that is
                // not a number, such as ".", stops the save with the failure toast. The creation
                // time is reset to now on updates as well as inserts.
                try {
                    fuelConsumption.setAmount(Float.parseFloat(amountString));
                    fuelConsumption.setCreateTime(createTimeFormat.format(new Date()));
                    fuelConsumption.setUnitPrice(Float.parseFloat(unitPriceString));
                    fuelConsumption.setLitre(Float.parseFloat(litreString));
                    fuelConsumption.setMark(markEdit.getText().toString());
                    fuelConsumption.setMileage(Integer.parseInt(mileageString));
                } catch (NumberFormatException e) {
                    Toast.makeText(AddFuelConsumptionActivity.this,R.string.failed,Toast.LENGTH_LONG).show();
                    return;
                }
                // The date text is stored as shown, and the user id is always null here.
                fuelConsumption.setRefuelTime(refuelTimeEdit.getText().toString());
                fuelConsumption.setUserId(null);
                // Only an edit carries the id into the entity; a new record leaves it unset when
                // it is passed to addFuelConsumption.
                if(fuelId!=null && fuelId.trim().length()>0){
                    fuelConsumption.setFuelId(fuelId);
                }
                // The DAO's checkDataWrong runs before either write; a true result shows
                // save_failed_message1 and keeps the form open with nothing written.
                if(fuelConsumptionDao.checkDataWrong(fuelConsumption)){
                    Toast.makeText(AddFuelConsumptionActivity.this,R.string.save_failed_message1,Toast.LENGTH_LONG).show();
                    return;
                }
                if(fuelId!=null && fuelId.trim().length()>0){
                    fuelConsumptionDao.updateFuelConsumption(fuelConsumption);
                }else{
                    fuelConsumptionDao.addFuelConsumption(fuelConsumption);
                }
                Toast.makeText(AddFuelConsumptionActivity.this,R.string.success,Toast.LENGTH_SHORT).show();
                // REORDER_TO_FRONT brings an existing FuelConsumptionActivity forward rather than
                // stacking a new one, and finish removes this form so that Back does not return to
                // it.
                Intent intent = new Intent();
                intent.setClass(AddFuelConsumptionActivity.this, FuelConsumptionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        });
        // Leaves without saving, going back to the list the same way as a successful save.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AddFuelConsumptionActivity.this, FuelConsumptionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Opens a fresh DateDialog on each call. The dismiss listener, set after show, copies the
     * chosen date into the field as "yyyy/MM/dd" text; a null date from the dialog leaves the
     * field as it was.
     */
    public void openDateDialog(){
        DateDialog dateDialog = new DateDialog(AddFuelConsumptionActivity.this);
        dateDialog.setTitle(R.string.choose_directory);
        dateDialog.show();
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The cast holds because this listener is only ever set on a DateDialog.
                DateDialog dateDialog = (DateDialog)dialog;
                Date date = dateDialog.getDate();
                if(date!=null) {
                    String refuelTime = AddFuelConsumptionActivity.format.format(date);
                    refuelTimeEdit.setText(refuelTime);
                }
            }
        });
    }
}
