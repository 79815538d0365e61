/*
 * Shows the latest reading and a running average for each measurement type, and drives a repeating
 * poll through the host activity. onCreate calls startTimer, which starts a Handler loop; on each
 * tick it asks MainActivity to request a value and then schedules the next tick. Each VarValue
 * passed to setValue is routed by its type character to its views, added to that type's sum and
 * count, and used to colour those views. displayInfo writes the minutes since the first value and
 * the current time into the information view. The host must be a MainActivity that implements
 * OnFragmentInteractionListener.
 */
package com.lornenix.nemoview.GUI;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornenix.nemoview.R;
import com.lornenix.nemoview.VarValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MonitoringFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MonitoringFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MonitoringFragment extends Fragment implements NVFragments {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    /**
     * Set only in onCreateView, so displayInfo can only run after the view has been inflated.
     */
    TextView information;

    /**
     * Running totals for each type, never reset here; each total pairs with the count of the same
     * type on the next line to give the average in setValue.
     */
    double HCHOsum = 0,COVsum = 0,CO2sum = 0,PressionSum = 0,HumiditySum = 0,TemperatureSum = 0;
    int HCHOnumber = 0,COVnumber = 0,CO2number = 0,PressionNumber = 0,HumidityNumber = 0,TemperatureNumber = 0;
    /**
     * Date of the first value passed to setValue; it is set once and stays fixed, and marks the
     * start of the "Since" minutes.
     */
    Date firstValue = null;
    /**
     * Every message schedules message 1 again, so polling runs until stopTimer removes it; the
     * delay is 15000 ms once the activity reports data, and 7000 ms otherwise or when no activity
     * is attached.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = (MainActivity) getActivity();
            switch (msg.what) {
                case 1:
                    if (activity != null) activity.sendGetValue();
                    break;
            }
            // The next tick is scheduled even when the activity is null, so only stopTimer ends
            // the loop.
            sendMessageDelayed(obtainMessage(1), activity != null && activity.getGotData() ? 15000 : 7000);
        }
    };

    public void stopTimer() {
        handler.removeMessages(1);
    }

    /**
     * Removing pending messages first means calling this twice still leaves one loop running; the
     * first poll fires 3000 ms later.
     */
    public void startTimer() {
        stopTimer();
        handler.sendMessageDelayed(handler.obtainMessage(1), 3000);
    }

    private OnFragmentInteractionListener mListener;

    public MonitoringFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MonitoringFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static MonitoringFragment newInstance(String param1, String param2) {
        MonitoringFragment fragment = new MonitoringFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        startTimer();
    }

    @Override
    public void displayInfo() {
        Date date = Calendar.getInstance().getTime();
        // "HH" is the 24-hour clock, so 14:05:00 shows as 14:05:00.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String s = "";
        if(firstValue!=null) {
            // Integer division truncates to whole minutes, so 150000 ms gives 2 and the text
            // becomes "Since: 2'  Last: 14:05:00"; before any value arrives, only the "Last" part
            // is shown.
            long duration = (date.getTime() - firstValue.getTime())/60000;
            s = "Since: "+duration+"'  ";
        }
        information.setText(s+"Last: " + sdf.format(date));
    }

    //we need a function here to update the GUI with a new value
    public void setValue(VarValue varValue) {
        // A null value changes nothing, including firstValue.
        if (varValue != null) {
            MainActivity activity = (MainActivity) getActivity();
            TextView last = null,average = null;
            ImageView lastImage = null, averageImage = null;
            TextView lastBackGround = null,averageBackGround = null;
            double averageValue = 0;
            if(firstValue==null)
                firstValue = varValue.getDate();
            // A type character with no case leaves every view reference null, so no view is
            // updated, but firstValue is still set.
            switch (varValue.getType()) {
                case 'C':
                    last = (TextView) activity.findViewById(R.id.monit_LastCO2Value);
                    average = (TextView) activity.findViewById(R.id.monit_AvarageCO2Value);
                    lastImage = (ImageView)activity.findViewById(R.id.monit_lastCO2Image);
                    averageImage = (ImageView)activity.findViewById(R.id.monit_AvarageCO2Image);
                    // The count is incremented before dividing, so the divisor is never zero;
                    // readings of 400 then 600 give 1000 / 2 = 500.
                    CO2sum+=varValue.getRawValue();CO2number++;
                    averageValue = CO2sum/CO2number;
                    break;
                case 'H':
                    last = (TextView) activity.findViewById(R.id.monit_HumidityValue);
                    // Humidity, pressure and temperature have no image views, so the text views
                    // also take the colour as their background.
                    lastBackGround = last;
                    average = (TextView) activity.findViewById(R.id.monit_HumidityAverage);
                    averageBackGround = average;
                    HumiditySum+=varValue.getRawValue();HumidityNumber++;
                    averageValue = HumiditySum/HumidityNumber;
                    break;
                case 'O':
                    last = (TextView) activity.findViewById(R.id.monit_LastHCHOValue);
                    average = (TextView) activity.findViewById(R.id.monit_AvarageHCHOValue);
                    lastImage = (ImageView)activity.findViewById(R.id.monit_lastHCOHImage);
                    averageImage = (ImageView)activity.findViewById(R.id.monit_AvarageHCOHImage);
                    // HCHO averages use the extended value and count only readings that have one;
                    // without it, the average shown is 0 and the totals stay unchanged.
                    if(varValue.hasExtValue()) {
                        HCHOsum+=varValue.getExtValue();HCHOnumber++;
                        averageValue = HCHOsum/HCHOnumber;
                    }
                    else averageValue = 0;
                    break;
                case 'P':
                    last = (TextView) activity.findViewById(R.id.monit_PressionValue);
                    lastBackGround = last;
                    average = (TextView) activity.findViewById(R.id.monit_PressionAverage);
                    averageBackGround = average;
                    PressionSum+=varValue.getRawValue();PressionNumber++;
                    averageValue = PressionSum/PressionNumber;
                    break;
                case 'T':
                    last = (TextView) activity.findViewById(R.id.monit_TempValue);
                    lastBackGround = last;
                    average = (TextView) activity.findViewById(R.id.monit_TempAverage);
                    averageBackGround = average;
                    TemperatureSum+=varValue.getRawValue();TemperatureNumber++;
                    averageValue = TemperatureSum/TemperatureNumber;
                    break;
                case 'c':
                    last = (TextView) activity.findViewById(R.id.monit_LastCOVValue);
                    average = (TextView) activity.findViewById(R.id.monit_AvarageCOVValue);
                    lastImage = (ImageView)activity.findViewById(R.id.monit_lastCOVImage);
                    averageImage = (ImageView)activity.findViewById(R.id.monit_AvarageCOVImage);
                    COVsum+=varValue.getRawValue();COVnumber++;
                    averageValue = COVsum/COVnumber;
                    break;

            }
            // The same VarValue formats and colours both the reading and the computed average, so
            // the average uses that reading's type rules.
            if(last!=null) last.setText(varValue.getValueString());
            if(average!=null) average.setText(varValue.getValueString(averageValue));
            if(lastImage!=null) lastImage.setColorFilter(varValue.getColor());
            if(averageImage!=null) averageImage.setColorFilter(varValue.getColor(averageValue));
            if(lastBackGround!=null) lastBackGround.setBackgroundColor(varValue.getColor());
            if(averageBackGround!=null) averageBackGround.setBackgroundColor(varValue.getColor(averageValue));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_monitoring, container, false);
        information = (TextView) view.findViewById(R.id.monit_information);
        //We adjust the fonts
        Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/century-gothic.ttf");
        // Applies the font to every view under the root view.
        ViewGroup mContainer = (ViewGroup) view.getRootView();
        MainActivity.setAppFont(mContainer, mFont);
        return view;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The exception is thrown again with a message naming the activity, so a wrong host
            // fails at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes onButtonPressed do nothing after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        public void onFragmentInteraction(Uri uri);
    }

}
