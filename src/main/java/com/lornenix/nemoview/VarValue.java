/*
 * Holds one sensor reading (a type char, a value, a timestamp and an optional extra value) and
 * turns it into display text, a name and a color. The type char picks the number format, the
 * display name and the color bands. For 'O' the extra value, when set, is what gets shown and
 * colored. Every constructor logs the reading.
 */
package com.lornenix.nemoview;

import android.graphics.Color;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VarValue {
	private char type;
	private double value;
	private Date date;
	/**
	 * NaN marks it as unset; every constructor starts it at NaN and hasExtValue tests for that.
	 */
	private double extValue; // external value, used for formaldehyde
	
	public VarValue(char t, double v, Date d) { 
		
			type=t; 
			value=v; 
			date=d;
			extValue=Double.NaN;

		
		Log.i("VarValue2", "type: " + type + " v:" + v + " date: " + date.toString());
	}
	
	/**
	 * d is in epoch seconds, multiplied by 1000 for Date's milliseconds.
	 */
	public VarValue(char t, double v,long d) { 
		
		type=t; 
		value=v; 
		date=new Date(d*1000);
		extValue=Double.NaN;
	Log.i("VarValue3", "type: " + type + " v:" + v + " d:" + d + " date:" + date.toString());
	}
	
	/**
	 * Timestamped with the time of construction.
	 */
	public VarValue(char t, double v) { 
		
		type=t; 
		value=v; 
		date=new Date();
		extValue=Double.NaN;
	Log.i("VarValue1", "type: " + type + " v:" + v + " date: " + date.toString());
	}
		
	/**
	 * For 'O' shows "--" until an extra value is set; every other type formats the main value.
	 */
	public String getValueString() { 
		String result;
		if(type=='O') {
			if(hasExtValue())
				result=getValueString(this.getExtValue());
			else
				result="--";
		}
			
		else
			result=getValueString(value); 
	return result;
	}
	
	public boolean hasExtValue() {
		return !Double.isNaN(extValue);
	}


	public double getExtValue() {
		
		// Returns 0 rather than NaN when unset, so only hasExtValue tells a zero reading from a
		// missing one.
		return Double.isNaN(extValue)?0:extValue;
	}


	public void setExtValue(double extValue) {
		this.extValue = extValue;
	}


	/**
	 * Uses the default locale: 'T' 21.46 gives "21.5", 'C' 812.6 gives "813", and an unknown type
	 * gives "Unk:" plus its char.
	 */
	public String getValueString(double v) { 
		String result;
		switch (type) {
		case 'C':
		case 'c':
		case 'P':
		case 'H':
			 result=String.format("%.0f", v); 
			break;
		case 'O':
			 result=String.format("%.1f", v); 
			break;
		case 'T':
		 result=String.format("%.1f", v); 
		break;
		default:
			result="Unk:"+type;
		};
	
	return result;
	}
	
	public double getRawValue() { return value;}
	
	public String getDateString() { 
	// Long French date only; the time of day is not included.
	DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,Locale.FRANCE);
	return df.format(date);
	}
	
	/**
	 * Epoch seconds, truncated; the inverse of the long-argument constructor.
	 */
	public long getCDate() { return date.getTime()/1000; }
	
	public Date getDate() { return date;}
	
	public char getType() { return type;}
	
	public String getTypeString() {
		String s;
		
		switch(type) {
		case 'C':
			s="CO2";
			break;
		case 'c':
			s="VOC";
			break;
		case 'P':
			s="Pressure";
			break;
		case 'T':
			s="Temperature";
			break;
		case 'H':
			s="Humidity";
			break;
		case 'O':
			s="Formaldehyde";
			break;
		default:
			s="Unk:"+type;
		};
		return s;
	}

	public int getColor() {
		int c;
		// 'O' without an extra value falls back to the main value.
		if(type=='O' && hasExtValue())c=getColor(getExtValue());
		else c=getColor(value);
		return c;
	}
	
	/**
	 * Bands are tested from worst outward inward: a temperature of 26 passes the red and orange
	 * tests but is above 25, so it is yellow; humidity 45 is green.
	 */
	public int getColor(double v) {
		int c;
		switch(type) {
		
		case 'c': // COV: 0..244 //245..813 // 814..2439  //2440..
			if(v>2439)c=Color.argb(255,255,90,90); //red
			else if(v>813)c=Color.argb(255,255,192,0); //orange 
			else if(v>244)c=Color.argb(255,255,254,3); //yellow
			else c=Color.argb(255,141,198,67); //green
			break;
		case 'H':
			if(v<20 || v>80) c=Color.argb(255,255,90,90); //red
			else if(v<25 || v>70) c=Color.argb(255,255,192,0); //orange
			else if(v<30 || v>60) c=Color.argb(255,255,254,3); //yellow
			else if(v<40 || v>50) c=Color.argb(255,209,232,178); //light green
			else c=Color.argb(255,141,198,67); //green

			break;
		case 'C': // CO2 0..800 //801..1000 // 1001..1200  //1201..1700 //1701..
			if(v>1700)c=Color.argb(255,255,90,90); //red
			else if(v>1200)c=Color.argb(255,255,192,0); //orange
			else if(v>1000)c=Color.argb(255,255,254,3); //yellow
			else if(v>800)c=Color.argb(255,209,232,178); //light green
			else c=Color.argb(255,141,198,67); //green

			break;
		case 'T':
			if(v<16 || v>29) c=Color.argb(255,255,90,90); // red .. below 16°C or above 29°C
			else if(v<18 || v>27) c=Color.argb(255,255,192,0); //orange .. below 18 or upper 27
			else if(v<20 || v>25) c=Color.argb(255,255,254,3); //yellow .. below 20 or upper 25
			else if(v<22 || v>23) c=Color.argb(255,209,232,178); //light green .. below 22 or above 23
			else c=Color.argb(255,141,198,67); //green

			break;
		case 'O': // HCHO
			// Upper bounds are inclusive: 8.123 is green and 81.229 orange, while anything above
			// 81.229 is red.
			if(v<=8.123) c=Color.argb(255,141,198,67); //green .. up to 8.123
			else if(v>8.123 && v<=24.369)c=Color.argb(255,209,232,178); //light green 8..24
			else if(v>24.3 && v<=40.615)c=Color.argb(255,255,254,3); //yellow 24..40
			else if(v>40.615 && v<=81.229)c=Color.argb(255,255,192,0); //orange .. 40..81
			else c=Color.argb(255,255,90,90); //red .. higher
			break;
		case 'P':
			// Pressure has no bands and always gets the same gray.
			c=Color.argb(255,238,238,238); //very light gray
			break;
		default:
			c=Color.argb(255,127,127,127);
		}
	
	return c;
	}
}
