/*
 * Plots six sensor readings as live line curves on one GraphView. onCreateView builds the six
 * series with fixed colors, sets a manual viewport and fills the legend labels. After that, each
 * setValue call scales one VarValue and appends it to the series chosen by its type char, with x
 * in seconds from startX; it then raises the y ceiling or slides the x window when needed.
 * checkHigestValue lowers the y ceiling again after a slide, and clearCurves swaps all series for
 * empty ones. onCreateView must run before setValue, because the series fields and startX are set
 * there.
 */
package com.lornenix.nemoview.GUI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornenix.nemoview.R;
import com.lornenix.nemoview.VarValue;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Random;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.lornenix.nemoview.GUI.CurvesFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CurvesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CurvesFragment extends Fragment implements NVFragments {
	Activity mActivity= null;
	
    private OnFragmentInteractionListener mListener;
    /**
     * One series per quantity; onCreateView and clearCurves replace these objects, so setValue
     * always appends to the series currently on the graph.
     */
    private LineGraphSeries<DataPoint> co2,cov,hcho,temperature,humidity, pression;
    private static final Random RANDOM = new Random();
    private int lastX = 0;
    /**
     * Current top of the y axis; setValue raises it when a plotted value exceeds it and
     * checkHigestValue lowers it toward the data.
     */
    private int maxY=110;
    private int mesDeltaX=15; // secondes entre mes
    
    private int maxSpaceX=780;
    /**
     * 780 / 15 = 52 points kept per series; appendData drops the oldest point beyond that.
     */
    private int maxDataNumber=maxSpaceX/mesDeltaX;
    /**
     * Extra seconds shown past maxSpaceX, and also the step by which the window's left edge
     * advances when it slides.
     */
    private int maxXMargin=120;

    /**
     * Left edge of the x window in seconds since startX; it starts at 0 and only grows.
     */
    private long lastStartX=0;
    /**
     * Epoch seconds used as x origin, set in onCreateView to two hours before creation, so a
     * reading taken at that moment plots at x = 7200.
     */
    private long startX;
    /**
     * Factory method creating a new instance of this fragment.
     * The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CurvesFragment.
     */
    public static CurvesFragment newInstance(String param1, String param2) {
        // Both parameters are ignored and the argument bundle stays empty.
        CurvesFragment fragment = new CurvesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public CurvesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	  View v = inflater.inflate(R.layout.fragment_curves, container, false);
      	Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/century-gothic.ttf");
      	ViewGroup mContainer = (ViewGroup)v.getRootView();
      	
      	MainActivity.setAppFont(mContainer, mFont);
      
          GraphView graph = (GraphView) v.findViewById(R.id.curves_view);
        
          // These colors must match those in clearCurves so each quantity keeps its color after a
          // reset.
          pression=new LineGraphSeries<>();
          pression.setColor(Color.argb(255,0,128,0));
          graph.addSeries(pression);  
          
          temperature= new LineGraphSeries<>();
          temperature.setColor(Color.parseColor("#FFB40000"));
          graph.addSeries(temperature);
         
 
          cov=new LineGraphSeries<>();
          cov.setColor(Color.parseColor("#FFB46E00"));
          graph.addSeries(cov);
        
          hcho=new LineGraphSeries<>();
          hcho.setColor(Color.parseColor("#FF800080"));
          graph.addSeries(hcho);
         
          co2=new LineGraphSeries<>();
          co2.setColor(Color.parseColor("#FF000000"));
          graph.addSeries(co2);
          
          humidity= new LineGraphSeries<>();
          humidity.setColor(Color.argb(255,0,0,128));
          graph.addSeries(humidity);

     
       
        
      

          // Manual bounds stop the graph from rescaling itself; the initial window is x 0..900
          // seconds and y 0..110.
          Viewport viewport = graph.getViewport();
          viewport.setYAxisBoundsManual(true);//set limit for y
          viewport.setXAxisBoundsManual(true);//set limit for x
          viewport.setMinY(0);
          viewport.setMaxY(maxY);//set limit for y-axis
          viewport.setMinX(lastStartX);
          viewport.setMaxX(maxSpaceX+maxXMargin);//set limit for x-axis

          startX=System.currentTimeMillis()/1000-7200;  // 2 hours 
          
          // The "x10" labels match the 0.1 scaling setValue applies to CO2, VOC and pressure, so
          // all curves share one y axis.
          TextView tv = (TextView)v.findViewById(R.id.curvs_lgends_CO2);  
          tv.setText("CO2 x10 ppm");
          tv = (TextView)v.findViewById(R.id.curvs_lgends_COV);  
          tv.setText("LVOC x10 ppb");
          tv = (TextView)v.findViewById(R.id.curvs_lgends_HCHO);  
          tv.setText("FA ppb");
          tv = (TextView)v.findViewById(R.id.curvs_lgends_Humidity);  
          tv.setText("HR %");
          tv = (TextView)v.findViewById(R.id.curvs_lgends_Pression);  
          tv.setText("P x10 mb");
          tv = (TextView)v.findViewById(R.id.curvs_lgends_Temperature);  
          tv.setText("T °C");
          
       return v;
    }
    

    public void onFragmentInteraction(Uri uri) {
    }
 
   
    /**
     * Forwards the uri to the host activity only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails with ClassCastException if the host does not implement the listener; the activity is
     * kept for clearCurves.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mActivity= activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mActivity is null from here on, so clearCurves needs the fragment attached.
        mListener = null;
        mActivity=null;
    }
    
    /**
     * Takes the largest highest-y across all six series and, if the ceiling sits more than 10
     * above it, lowers maxY to that value plus 10; raising is left to setValue.
     */
    public void checkHigestValue() {
    	double hiestValue;
    	double cand;
    	
    	hiestValue=pression.getHighestValueY();
    	
    	cand=humidity.getHighestValueY();
    	if(cand>hiestValue) hiestValue=cand;
    	
    	cand=temperature.getHighestValueY();
    	if(cand>hiestValue) hiestValue=cand;
    	
    	cand=hcho.getHighestValueY();
    	if(cand>hiestValue) hiestValue=cand;
    	
    	cand=co2.getHighestValueY();
    	if(cand>hiestValue) hiestValue=cand;
    	
    	cand=cov.getHighestValueY();
    	if(cand>hiestValue) hiestValue=cand;
    	
    	if(maxY>hiestValue+10) {
			// The cast truncates before adding: a highest value of 42.3 with maxY 110 gives maxY =
			// 42 + 10 = 52.
			maxY=(int)hiestValue+10;
			  GraphView graph = (GraphView) getActivity().findViewById(R.id.curves_view);
			  graph.getViewport().setMaxY(maxY);	
    		
    	}
         
    }
    
    public void setValue(VarValue vv) {

    	if(vv!=null) {
    	double v=0;
    	// Reading time in epoch seconds minus startX; readings older than startX get a negative x.
    	int lastx=(int)(vv.getDate().getTime()/1000-startX); // seconds since startX
    	
    	// Unknown types append nothing and leave v at 0, so they cannot move the axes.
    	switch (vv.getType()) {
         case 'c': // COV
        	v=vv.getRawValue()*0.1;
        	// scrollToEnd is false because the viewport is moved by hand below.
        	cov.appendData(new DataPoint(lastx,v), false, maxDataNumber);
        	
        	break;
         case 'H':
         	v=vv.getRawValue();
         	humidity.appendData(new DataPoint(lastx,v), false, maxDataNumber);
         break;
         case 'C':
        	v=vv.getRawValue()*0.1; // CO2 in ppm to curve * 0.1
        	co2.appendData(new DataPoint(lastx,v), false, maxDataNumber);
         break;
         case 'O': // FA ppb
        	// getExtValue returns 0 when no extra value was set, so such a formaldehyde reading
        	// plots at 0.
        	v=vv.getExtValue(); 
        	hcho.appendData(new DataPoint(lastx,v), false, maxDataNumber);
         break;
         case 'P': 
         	v=vv.getRawValue()*0.1;
         	pression.appendData(new DataPoint(lastx,v), false, maxDataNumber);
         break;
         case 'T':
          	v=vv.getRawValue();
         	temperature.appendData(new DataPoint(lastx,v), false, maxDataNumber);
          break;
          
			default:
				break;
		}
    
 
   
   
    // Compared with the scaled value: CO2 at 1500 ppm plots as 150, so with maxY 110 the ceiling
    // becomes 160.
    if(maxY<v) { 
    	maxY=(int)v+10;
    	GraphView graph = (GraphView) getActivity().findViewById(R.id.curves_view);
    	graph.getViewport().setMaxY(maxY);
    }
  
   // Slides once x passes the right edge: with lastStartX 0, a reading at x = 905 moves the window
   // to 120..1025, then the y ceiling is rechecked against the remaining data.
   if(lastx>lastStartX+maxSpaceX+maxXMargin) {
	   // For moving on X axis
	   lastStartX+=maxXMargin;
			GraphView graph = (GraphView) getActivity().findViewById(R.id.curves_view);
			graph.getViewport().setMinX(lastStartX);
		graph.getViewport().setMaxX(lastx+maxXMargin);
		checkHigestValue();
   }

    }
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

	@Override
	public void displayInfo() {
		
	}
	/**
	 * Removes every series and adds six empty ones; maxY, lastStartX, startX and the viewport are
	 * left unchanged, so new points continue in the current window.
	 */
	public void clearCurves() {
        GraphView graph = (GraphView) mActivity.findViewById(R.id.curves_view);
        graph.removeAllSeries();
          pression=new LineGraphSeries<>();
          pression.setColor(Color.argb(255,0,128,0));
          graph.addSeries(pression);  
          
          temperature= new LineGraphSeries<>();
          temperature.setColor(Color.parseColor("#FFB40000"));
          graph.addSeries(temperature);
         
 
          cov=new LineGraphSeries<>();
          cov.setColor(Color.parseColor("#FFB46E00"));
          graph.addSeries(cov);
        
          hcho=new LineGraphSeries<>();
          hcho.setColor(Color.parseColor("#FF800080"));
          graph.addSeries(hcho);
         
          co2=new LineGraphSeries<>();
          co2.setColor(Color.parseColor("#FF000000"));
          graph.addSeries(co2);
          
          humidity= new LineGraphSeries<>();
          humidity.setColor(Color.argb(255,0,0,128));
          graph.addSeries(humidity);
	}    

	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}


}
