/*
 * Loads audio-effect control values from XML resources into integer lists and hands them to native
 * effect code as int arrays. parseXML fills the live params object from a device resource, or from
 * the default one. It then snapshots the result into originalXMLParams and, on the first fill
 * only, reads per-preset band gains. enableAudioEffects and setDevice run that parse and then push
 * each effect's list through its private set...Params helper. The public single-value setters
 * rewrite one slot of a live list and resend the whole list, so the XML-driven lists must be
 * filled by a parse first, while Volume and Fade start from constructor defaults.
 */
package com.ralvelor.britetix.music.service;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance keeps its own live and snapshot lists; only the log tag is static, so separate
 * instances parse and push independently.
 */
public class AudioEffects {
	
	private static final String TAG = "AudioEffects";
	/**
	 * Used only to reach resources and the package name for resource lookups.
	 */
	private Context aepContext;
    /**
     * Live values: parseXML fills the XML-driven lists, and every setter edits them before
     * resending them to native code.
     */
    private AE_Params params = new AE_Params();
    /**
     * Snapshot of params taken after each XML pass that finishes without a parser error; the
     * bGetDefaults getters read it, and no setter touches it.
     */
    private AE_Params originalXMLParams = new AE_Params();
    
    /**
     * Lists are indexed by slot position, and each slot's meaning comes from the log labels in the
     * matching set...Params helper; for example, NBSettings is enable, level, boost, cutoff.
     */
    class AE_Params {
    	/**
    	 * Count taken from GEQ_NPRESETS; preset lookups loop up to this value rather than up to
    	 * the list sizes.
    	 */
    	public int numOfPresets;
    	
    	public ArrayList<Integer> CenterFrequencies = new ArrayList<Integer>();
    	public ArrayList<String>  PresetNames       = new ArrayList<String>();
    	/**
    	 * One list per preset, in PresetNames order, holding that preset's values from
    	 * aep_geq_settings; getBandGains treats the last entry of each list as not a band gain.
    	 */
    	public ArrayList<ArrayList<Integer>> Bands  = new ArrayList<ArrayList<Integer>>();
    	
    	public ArrayList<Integer> MSRSettings       = new ArrayList<Integer>();
    	public ArrayList<Integer> NBSettings        = new ArrayList<Integer>();
    	public ArrayList<Integer> SLCSettings       = new ArrayList<Integer>();
    	public ArrayList<Integer> HFESettings       = new ArrayList<Integer>();
    	public ArrayList<Integer> SPKEQSettings     = new ArrayList<Integer>();
    	public ArrayList<Integer> SSESettings       = new ArrayList<Integer>();
    	public ArrayList<Integer> GEQSettings       = new ArrayList<Integer>();
    	public ArrayList<Integer> VolumeSettings    = new ArrayList<Integer>();
    	public ArrayList<Integer> FadeSettings      = new ArrayList<Integer>();
    	
    	/**
    	 * Volume and Fade are never read from XML, so these defaults are what let their setters
    	 * work before any parse: six zero Volume slots and three Fade slots (enable, volume,
    	 * time), with time starting at 0x100, which is 256.
    	 */
    	AE_Params() {
    		//Set default Volume params
    		VolumeSettings.add(0);
    		VolumeSettings.add(0);
    		VolumeSettings.add(0);
    		VolumeSettings.add(0);
    		VolumeSettings.add(0);
    		VolumeSettings.add(0);
    		
    		//Set default Fade params
    		FadeSettings.add(0);
    		FadeSettings.add(0);
    		FadeSettings.add(0x100);
    	}
    }
    
    public AudioEffects(Context ctx) {
    	aepContext = ctx;
    }
    
    /**
     * Each recognised section's text nodes become that list's entries in document order, and
     * unrecognised tags are passed over. Afterwards the snapshot is refreshed, and on the first
     * fill the preset band gains are read.
     */
    private void parseXML(String DeviceName) {
    	System.out.println(DeviceName+'\n');
    	XmlResourceParser xrp;
    	// True once an earlier call has filled PresetNames; it switches entries to in-place
    	// updates and skips the band-gain pass at the end.
    	boolean already_filled = false;
		try {
			int resId;
			try {
				// getIdentifier yields 0 for an unknown name, and getXml then throws, so any
				// failure here falls back to the default resource.
				resId = aepContext.getResources().getIdentifier(DeviceName, "xml",
				        aepContext.getPackageName());
		        xrp = aepContext.getResources().getXml(resId);
	    	}
	    	catch (Exception e) {
	    		resId = aepContext.getResources().getIdentifier("aep_default_control_params", "xml",
		                aepContext.getPackageName());
	    		xrp = aepContext.getResources().getXml(resId);
	    	}

	        String s;
	        int i = 0; //tag counter
			// Once preset names exist from an earlier call, every later parse overwrites entries
			// in place with set(i, ...), appends the items past the old ones and drops the old
			// ones past the new items, so each section holds the new device's items.
			if (params.PresetNames.size() > 0) {
				already_filled = true;
			}
			// Walks events to the end of the document; each handled section consumes events up to
			// its own end tag, and the next() at the bottom moves past that tag.
			while(xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
		        if(xrp.getEventType() == XmlResourceParser.START_TAG) {
		        	s = xrp.getName();
					System.out.println(s+'\n');
	            	// Assumes the count's text is the very next event after the start tag; a
	            	// non-numeric value throws NumberFormatException, which neither catch below
	            	// handles, so it leaves parseXML.
	            	if(s.equals("GEQ_NPRESETS")) {
	            		xrp.next();
	            		s = xrp.getText();
	         		    params.numOfPresets = Integer.parseInt(s);
	            	}
	            	else if(s.equals("PresetNames")) {
	            		i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							// The event type is tested first, so getName, which is null on text
							// events, is only compared on end tags.
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("PresetNames"))) break;			        		
			        		// Child tag names are never checked: any element inside the section
			        		// contributes its text as the next entry.
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.PresetNames.size())
			        			{
			        				params.PresetNames.set(i, xrp.getText());
			        			}
			        			else
			        			{
			        				params.PresetNames.add(xrp.getText());
			        			}
			        			i++;
			        		}
	            		}
	            		// A device that lists fewer entries than the last one drops the rest.
	            		params.PresetNames.subList(i, params.PresetNames.size()).clear();
	            	}
	            	else if(s.equals("CenterFrequencies")) {
	            		// The number of entries kept here is what getNumBands reports and what
	            		// getEQCenterFreq returns.
	            		i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("CenterFrequencies"))) break;						
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.CenterFrequencies.size())
			        			{
			        				params.CenterFrequencies.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.CenterFrequencies.add(Integer.parseInt(xrp.getText()));
			        			}
			        			i++;
			        		}
	            		}
	            		params.CenterFrequencies.subList(i, params.CenterFrequencies.size()).clear();
	            	}
	            	else if(s.equals("MSR_Settings")) {
	            		// The order of entries fixes each slot's meaning; MSR is logged as enable,
	            		// room and brightness, and setters can pad it to five slots.
	            		i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("MSR_Settings"))) break;
			        		s = xrp.getText();
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.MSRSettings.size())
			        			{
			        				params.MSRSettings.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.MSRSettings.add(Integer.parseInt(xrp.getText()));
			        			}
			        			// Reads back with get(i), so it logs the value just stored,
			        			// whether it was set in place or appended.
			        			System.out.println("MSRSettings : "+params.MSRSettings.get(i)+'\n');
			        			i++;
			        		}
	            		}
	            		params.MSRSettings.subList(i, params.MSRSettings.size()).clear();
	            	}
	            	else if(s.equals("NB_Settings")) {
	            		// NB needs at least four entries (enable, level, boost, cutoff), or
	            		// setNBParams indexes past the end.
	            		i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("NB_Settings"))) break;						
			        		s = xrp.getText();
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.NBSettings.size())
			        			{
			        				params.NBSettings.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.NBSettings.add(Integer.parseInt(xrp.getText()));
			        			}
			        			System.out.println("NBSettings : "+params.NBSettings.get(i)+'\n');
			        			i++;
			        		}
	            		}
	            		params.NBSettings.subList(i, params.NBSettings.size()).clear();
	            	}
	            	else if(s.equals("SLC_Settings")) {
						// SLC needs at least three entries: enable, level, depth.
						i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("SLC_Settings"))) break;						
			        		s = xrp.getText();
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.SLCSettings.size())
			        			{
			        				params.SLCSettings.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.SLCSettings.add(Integer.parseInt(xrp.getText()));
			        			}
			        			System.out.println("SLCSettings : "+params.SLCSettings.get(i)+'\n');
			        			i++;
			        		}
	            		}
	            		params.SLCSettings.subList(i, params.SLCSettings.size()).clear();
	            	}
	            	else if(s.equals("HFE_Settings")) {
						// HFE needs at least two entries: enable, depth.
						i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("HFE_Settings"))) break;						
			        		s = xrp.getText();
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.HFESettings.size())
			        			{
			        				params.HFESettings.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.HFESettings.add(Integer.parseInt(xrp.getText()));
			        			}
			        			System.out.println("HFESettings : "+params.HFESettings.get(i)+'\n');
			        			i++;
			        		}
	            		}
	            		params.HFESettings.subList(i, params.HFESettings.size()).clear();
	            	}
	            	else if(s.equals("GEQ_Settings")) {
						// GEQ needs twelve entries: enable, band count, two attenuations, max
						// boost, then seven band gains.
						i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("GEQ_Settings"))) break;						
			        		s = xrp.getText();
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.GEQSettings.size())
			        			{
			        				params.GEQSettings.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.GEQSettings.add(Integer.parseInt(xrp.getText()));
			        			}
			        			System.out.println("GEQSettings : "+params.GEQSettings.get(i)+'\n');		        			
			        			i++;
			        		}
	            		}
	            		params.GEQSettings.subList(i, params.GEQSettings.size()).clear();
	            	}
	            	else if(s.equals("SPKEQ_Settings")) {
						// SPKEQ needs three entries: enable, then the two channel gains.
						i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("SPKEQ_Settings"))) break;						
			        		s = xrp.getText();
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.SPKEQSettings.size())
			        			{
			        				params.SPKEQSettings.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.SPKEQSettings.add(Integer.parseInt(xrp.getText()));
			        			}
			        			i++;
			        		}
	            		}
	            		params.SPKEQSettings.subList(i, params.SPKEQSettings.size()).clear();
	            	}
	            	else if(s.equals("SSE_Settings")) {
						// SSE needs three entries: enable, width, speaker mode.
						i = 0;
	            		while(true) {
	            			xrp.next();
							s = xrp.getName();
							if((xrp.getEventType() == XmlResourceParser.END_TAG) && (s.equals("SSE_Settings"))) break;						
			        		s = xrp.getText();
			        		if(xrp.getEventType() == XmlResourceParser.TEXT) {
			        			if (already_filled && i < params.SSESettings.size())
			        			{
			        				params.SSESettings.set(i, Integer.parseInt(xrp.getText()));
			        			}
			        			else
			        			{
			        				params.SSESettings.add(Integer.parseInt(xrp.getText()));
			        			}
			        			i++;
			        		}
	            		}
	            		params.SSESettings.subList(i, params.SSESettings.size()).clear();
			        }
			    }
		        // Advances past the current event; after a handled section that event is the
		        // section's end tag.
		        xrp.next();
			}
			System.out.println("xrp will be closed \n");
		    xrp.close();

		    //Backup the parsed parameters
		    originalXMLParams.CenterFrequencies.clear();
		    originalXMLParams.GEQSettings.clear();
		    originalXMLParams.HFESettings.clear();
		    originalXMLParams.MSRSettings.clear();
		    originalXMLParams.NBSettings.clear();
		    originalXMLParams.PresetNames.clear();
		    originalXMLParams.SLCSettings.clear();
		    originalXMLParams.SPKEQSettings.clear();
		    originalXMLParams.SSESettings.clear();
		    // Fade and Volume are copied too, so their snapshot holds whatever values setters had
		    // stored before this parse, not necessarily the constructor defaults.
		    originalXMLParams.FadeSettings.clear();
		    originalXMLParams.VolumeSettings.clear();
		    originalXMLParams.Bands.clear();
		    originalXMLParams.numOfPresets = 0;
				
		    originalXMLParams.CenterFrequencies.addAll(params.CenterFrequencies);
		    originalXMLParams.GEQSettings.addAll(params.GEQSettings);
		    originalXMLParams.HFESettings.addAll(params.HFESettings);
		    originalXMLParams.MSRSettings.addAll(params.MSRSettings);
		    originalXMLParams.NBSettings.addAll(params.NBSettings);
		    originalXMLParams.PresetNames.addAll(params.PresetNames);
		    originalXMLParams.SLCSettings.addAll(params.SLCSettings);
		    originalXMLParams.SPKEQSettings.addAll(params.SPKEQSettings);
		    originalXMLParams.SSESettings.addAll(params.SSESettings);
		    originalXMLParams.FadeSettings.addAll(params.FadeSettings);
		    originalXMLParams.VolumeSettings.addAll(params.VolumeSettings);
		    originalXMLParams.Bands.addAll(params.Bands);
		    originalXMLParams.numOfPresets = params.numOfPresets;
		} catch (IOException e) {
			System.out.println("IO Exception\n");
		} catch (XmlPullParserException e) {
			System.out.println("XmlPullParser Exception\n");
		}
		
	    //Parse the band gains of each preset
	    if (!already_filled)
	    {
		    try {
		    	int resId = aepContext.getResources().getIdentifier("aep_geq_settings", "xml",
			                aepContext.getPackageName());
				// Elements are matched against PresetNames one name at a time, in document order,
				// so preset elements must appear in the same order as the names; an element for a
				// later preset seen too early is passed over.
				XmlResourceParser xrpreset = aepContext.getResources().getXml(resId);
				int n_preset = 0;
			    String s;
				
			    while(xrpreset.getEventType() != XmlResourceParser.END_DOCUMENT) {
			    	// A fresh list per event, so each stored preset owns a separate list.
			    	ArrayList<Integer> temp = new ArrayList<Integer>();
			        if(xrpreset.getEventType() == XmlResourceParser.START_TAG) {
			        	s = xrpreset.getName();
			        	if (s.equals(params.PresetNames.get(n_preset))) {
			        		System.out.println(params.PresetNames.get(n_preset)+"\n\n");
				        	temp.clear();
				        	int i = 0;
				        	while(true) {
					        	xrpreset.next();
					        	String s1 = xrpreset.getName();
					        	if((xrpreset.getEventType() == XmlResourceParser.END_TAG) && (s1.equals(params.PresetNames.get(n_preset)))) break;
					        	if(xrpreset.getEventType() == XmlResourceParser.TEXT) {
					        		// Every text event inside the preset element becomes one
					        		// entry, so the file sets the entry count, including the
					        		// trailing entry that getBandGains leaves out.
					        		temp.add(Integer.parseInt(xrpreset.getText()));
					        		System.out.println("\tBand"+i+":"+temp.get(i)+"\n");
					        		i++;
					        	}
				        	}
				        	params.Bands.add(temp);
				        	n_preset++;
				        	// Stops once numOfPresets lists are stored; if the file ends first,
				        	// Bands holds fewer lists than there are presets.
				        	if(n_preset==params.numOfPresets)
				        	{
				        		System.out.println("xrp will be closed \n");
				        		xrpreset.close();
				        		return; //All presets have been read
				        	}
			        	}
			        }
			        xrpreset.next();
			    }
			    System.out.println("xrp will be closed \n");
			    xrpreset.close();
			} catch (IOException e) {
				System.out.println("IO Exception\n");
			} catch (XmlPullParserException e) {
				System.out.println("XmlPullParser Exception\n");
			}
	    }
	}
    /**
     * Unboxes each element into a new array of the same size and order; an empty list gives an
     * empty array, and a null element would throw NullPointerException. Callers get a copy, so
     * editing the result leaves the list unchanged.
     */
    private int[] buildIntArray(ArrayList<Integer> integers) {
	    int[] ints = new int[integers.size()];
	    int i = 0;
	    for (Integer n : integers) {
	        ints[i++] = n;
	    }
	    return ints;
	}
	/**
	 * Each helper logs slots by position and then passes the whole array to native code; too few
	 * entries throw ArrayIndexOutOfBoundsException before the native call.
	 */
	private void setNBParams(ArrayList<Integer> NBSettings) {
		int[] params = buildIntArray(NBSettings);
		System.out.println("NBEnable value is "+params[0]+'\n');
		System.out.println("NBLevel value is "+params[1]+'\n');
		System.out.println("NBBoost value is "+params[2]+'\n');
		System.out.println("NBCutoff value is "+params[3]+'\n');
		nativeSetNBControlParams(params);		
	}
	private void setSLCParams(ArrayList<Integer> SLCSettings) {
		int[] params = buildIntArray(SLCSettings);
		System.out.println("SLCEnable value is "+params[0]+'\n');
		System.out.println("SLCLevel value is "+params[1]+'\n');
		System.out.println("SLCDepth value is "+params[2]+'\n');
		nativeSetSLCControlParams(params);		
	}
	/**
	 * Needs all twelve GEQ slots, since it logs indexes 0 to 11.
	 */
	private void setGEQParams(ArrayList<Integer> GEQSettings) {
		int[] params = buildIntArray(GEQSettings);
		System.out.println("GEQEnable value is "+params[0]+'\n');
		System.out.println("GEQNBands value is "+params[1]+'\n');
		System.out.println("GEQAttnDef value is "+params[2]+'\n');
		System.out.println("GEQAttnCust value is "+params[3]+'\n');
		System.out.println("GEQMaxBoost value is "+params[4]+'\n');
		System.out.println("GEQBand1 value is "+params[5]+'\n');
		System.out.println("GEQBand2 value is "+params[6]+'\n');
		System.out.println("GEQBand3 value is "+params[7]+'\n');
		System.out.println("GEQBand4 value is "+params[8]+'\n');
		System.out.println("GEQBand5 value is "+params[9]+'\n');
		System.out.println("GEQBand6 value is "+params[10]+'\n');
		System.out.println("GEQBand7 value is "+params[11]+'\n');
		nativeSetGEQControlParams(params);
	}
	private void setHFEParams(ArrayList<Integer> HFESettings) {
		int[] params = buildIntArray(HFESettings);
		System.out.println("HFEEnable value is "+params[0]+'\n');
		System.out.println("HFEDepth  value is "+params[1]+'\n');
		nativeSetHFEControlParams(params);
	}
	/**
	 * Logs three slots but sends every entry, so the profile and upmix slots added by
	 * setMSRMaxProfile and setMUPUpmixEnabled reach native code too.
	 */
	private void setMSRParams(ArrayList<Integer> MSRSettings) {
		int[] params = buildIntArray(MSRSettings);
		System.out.println("MSREnable value is "+params[0]+'\n');
		System.out.println("MSRRoom value is "+params[1]+'\n');
		System.out.println("MSRBright value is "+params[2]+'\n');
		nativeSetMSRControlParams(params);	
	}
	private void setSPKEQParams(ArrayList<Integer> SPKEQSettings) {
		int[] params = buildIntArray(SPKEQSettings);
		System.out.println("SPKEQEnable value is "+params[0]+'\n');
		System.out.println("SPKEQCh1Gain value is "+params[1]+'\n');
		System.out.println("SPKEQCh2Gain value is "+params[2]+'\n');
		nativeSetSPKEQControlParams(params);
	}
	private void setSSEControlParams(ArrayList<Integer> sseSettings) {
		int[] params = buildIntArray(sseSettings);
		System.out.println("SSEEnable value is "+params[0]+'\n');
		System.out.println("SSEWidth value is "+params[1]+'\n');
		System.out.println("SSESpkMode value is "+params[2]+'\n');
		nativeSetSSEControlParams(params);
	}
	/**
	 * Volume always has six slots from the constructor, so this indexing cannot run short.
	 */
	private void setVolumeParams(ArrayList<Integer> VolumeSettings) {
		int[] params = buildIntArray(VolumeSettings);
		System.out.println("VolumeEnable value is "+params[0]+'\n');
		System.out.println("VolumeGain value is "+params[1]+'\n');
		System.out.println("Volume extGain value is "+params[2]+'\n');
		System.out.println("Volume Scale value is "+params[3]+'\n');
		System.out.println("Volume Balance value is "+params[4]+'\n');
		System.out.println("Volume Mute value is "+params[5]+'\n');
		nativeSetVolumeControlParams(params);
	}
	private void setFadeParams(ArrayList<Integer> FadeSettings) {
		int[] params = buildIntArray(FadeSettings);
		System.out.println("FadeEnable value is "+params[0]+'\n');
		System.out.println("FadeVolume value is "+params[1]+'\n');
		System.out.println("FadeTime  value is "+params[2]+'\n');
		nativeSetFadeControlParams(params);
	}   
    /**
     * Always parses the default resource, whatever device was set before, so the lists are filled
     * before the pushes. Then it unlocks and creates the native effects and pushes NB, GEQ, HFE,
     * SLC, SPKEQ and SSE; MSR, Volume and Fade are not sent here.
     */
    public void enableAudioEffects(boolean enable) {
    	System.out.println("***********Inside enableAudioEffects***********\n");
    	Log.v(TAG, "Inside enableAudioEffects\n");
		String DefaultDeviceName = "aep_default_control_params";
		parseXML(DefaultDeviceName);
    	Log.v(TAG, "Passed parseXML\n");
		nativeUnlockAudioEffects(true);
    	Log.v(TAG, "Passed createAudioEffects\n");

		//Do createAudioEffects here
    	nativeCreateAudioEffects(enable);
    	Log.v(TAG, "Passed createAudioEffects\n");

    	setNBParams(params.NBSettings);
    	setGEQParams(params.GEQSettings);
    	setHFEParams(params.HFESettings);
    	setSLCParams(params.SLCSettings);
    	setSPKEQParams(params.SPKEQSettings);
    	setSSEControlParams(params.SSESettings);
    	Log.v(TAG, "Going out of enableAudioEffects\n");
    }

    /**
     * For a non-CUSTOM name, it looks the name up case-insensitively and sends that preset's
     * bands; CUSTOM sends the caller's array instead. A null PresetName throws
     * NullPointerException.
     */
    public void setEQPreset(String PresetName, int[] EQParams) 
    {
    	String PresetNameLocal = null;
    	Log.v(TAG, "Inside setEQPreset\n");
    	int[] EQParamsLocal = null;
    	if (!PresetName.equalsIgnoreCase("CUSTOM"))
		{
    		// 100 marks "not found" while the loop runs over the first numOfPresets names.
    		int i, preset_index = 100;
    		for (i = 0; i < params.numOfPresets; i++)
    		{
    			if (PresetName.equalsIgnoreCase(params.PresetNames.get(i)))
				{
    				preset_index  = i;
    				break;
				}
    		}
    		// An unknown name falls back to the preset at index 2, so at least three presets must
    		// be stored.
    		if (preset_index == 100)
    		{
    			Log.v(TAG, "Preset not recognized..Using default");
    			EQParamsLocal = buildIntArray(params.Bands.get(2));
    			PresetNameLocal = params.PresetNames.get(2);
    		}
    		else
    		{
    			// Example: if PresetNames holds "Rock" at index 1, the name "rock" gives index 1
    			// and sends "ROCK" with a copy of Bands.get(1).
    			EQParamsLocal = buildIntArray(params.Bands.get(preset_index));
    			PresetNameLocal = params.PresetNames.get(preset_index);
    		}
			Log.v(TAG, "Preset Index was: "+preset_index+'\n');
			nativeSetGEQPreset(PresetNameLocal.toUpperCase(),EQParamsLocal);
			Log.v(TAG, "Preset Name was: "+PresetNameLocal.toUpperCase()+'\n');
		}
		else
		{
			Log.v(TAG, "Preset is CUSTOM\n");
			// The caller's array goes through unchanged, and the live GEQSettings list is not
			// updated.
			nativeSetGEQPreset(PresetName.toUpperCase(),EQParams);
		}
    }

    public int[] getEQCenterFreq() {
    	return buildIntArray(params.CenterFrequencies);
    }
    
    /**
     * Returns a copy; changes to it reach native code only when passed back through setSSEParams.
     */
    public int[] getSSEParams() {
    	return buildIntArray(params.SSESettings);
    }

    /**
     * Copies only the first three values into the live list and resends it; the array needs at
     * least three entries, and a parse must already have filled three slots.
     */
    public void setSSEParams(int[] ssecontrolparam) {
    	params.SSESettings.set(0, ssecontrolparam[0]);
    	params.SSESettings.set(1, ssecontrolparam[1]);
    	params.SSESettings.set(2, ssecontrolparam[2]);
    	setSSEControlParams(params.SSESettings);
    }

    /**
     * Chooses HFE enable and depth from bitrate bands for MPEG and AAC; any other type, or a rate
     * above the last band, keeps enable 0 and depth 1. The pair is sent without being stored in
     * HFESettings, so a later HFE setter or setDevice resends the list values over it. musicMime
     * must not be null.
     */
    public void setHFEParams(int musicRate, String musicMime) {
    	Log.v(TAG, "Inside Java-setHFEParams\n");
    	int[] hfecontrolparam = null;
    	int hfeenable = 0;
    	int hfedepth = 1;

    	// Lower rates get more depth: rates up to 48 and up to 56 both give 6, then each band
    	// drops by one down to 1 at 128. Example: 100 fails the 96 test and meets the 112 test, so
    	// depth is 2.
    	if(musicMime.equals("audio/mpeg"))
    	{
    		if(musicRate <= 48)
    		{
    			hfeenable = 1;
    			hfedepth = 6;
    		}
    		else if(musicRate <= 56)
    		{
    			hfeenable = 1;
    			hfedepth = 6;
    		}
    		else if(musicRate <= 64)
    		{
    			hfeenable = 1;
    			hfedepth = 5;
    		}
    		else if(musicRate <= 80)
    		{
    			hfeenable = 1;
    			hfedepth = 4;
    		}
    		else if(musicRate <= 96)
    		{
    			hfeenable = 1;
    			hfedepth = 3;
    		}
    		else if(musicRate <= 112)
    		{
    			hfeenable = 1;
    			hfedepth = 2;
    		}
    		else if(musicRate <= 128)
    		{
    			hfeenable = 1;
    			hfedepth = 1;
    		}
    	}
    	
    	// AAC bands start lower, going from 4 up to 48 down to 1 at 96; AAC at 160 matches no band
    	// and keeps {0, 1}.
    	if(musicMime.equals("audio/aac"))
    	{
    		if(musicRate <= 48)
    		{
    			hfeenable = 1;
    			hfedepth = 4;
    		}
    		else if(musicRate <= 64)
    		{
    			hfeenable = 1;
    			hfedepth = 3;
    		}
    		else if(musicRate <= 80)
    		{
    			hfeenable = 1;
    			hfedepth = 2;
    		}
    		else if(musicRate <= 96)
    		{
    			hfeenable = 1;
    			hfedepth = 1;
    		}
    	}
    	hfecontrolparam = new int[]{hfeenable, hfedepth};
		Log.v(TAG, "HFE Params are enable: "+hfeenable+"\tdepth:" +hfedepth+'\n');
    	nativeSetHFEControlParams(hfecontrolparam);
    }
    
    /**
     * Returns the native array unchanged.
     */
    public int[] getMinMaxGains() {
    	return nativeGetMinMaxGains();
    }
    
    /**
     * Parses the named device's resource, or the default resource if that name is unknown, before
     * telling native code the device. It then pushes MSR, NB, GEQ, HFE, SLC, SPKEQ and SSE from
     * the fresh lists; Volume and Fade are not resent.
     */
    public void setDevice(String DeviceName) {
    	parseXML(DeviceName);
    	nativeSetDevice(DeviceName);
    	setMSRParams(params.MSRSettings);
    	setNBParams(params.NBSettings);
    	setGEQParams(params.GEQSettings);
    	setHFEParams(params.HFESettings);
    	setSLCParams(params.SLCSettings);
    	setSPKEQParams(params.SPKEQSettings);
    	setSSEControlParams(params.SSESettings);
    }
    
    /**
     * CUSTOM reads gains from the live GEQ list; other names read the stored preset bands, and an
     * unmatched name returns null.
     */
    public int[] getBandGains(String PresetName){
    	int[] GainParams = null;
    	if (PresetName.equalsIgnoreCase("CUSTOM"))
		{
			int[] GEQParams = buildIntArray(params.GEQSettings);
			// Slots 5 to 11 are the seven band gains in setGEQParams's labels.
			GainParams = new int[]{GEQParams[5], GEQParams[6],
				GEQParams[7], GEQParams[8], GEQParams[9], GEQParams[10], GEQParams[11]};
			
		}
		else
		{
			Log.v(TAG, "getting band gains of preset "+PresetName);
			// There is no break, so among names that differ only in case, the last match wins.
			for (int i = 0; i < params.numOfPresets; i++)
			{
				if (PresetName.equalsIgnoreCase(params.PresetNames.get(i))){
					int j, N = params.Bands.get(i).size();
					ArrayList<Integer> Gains = params.Bands.get(i);
					//The last entry of a preset is not a band gain
					GainParams = new int[Gains.size()-1];
					for (j = 0; j < N-1; j++)
					{
						GainParams[j] = Gains.get(j);
					}
				}
			}
		}
		return GainParams;
    }
    
    /**
     * Sized by numOfPresets but filled from the list, so the list must not hold more names than
     * that count; fewer names leave trailing null slots.
     */
    public String[] getPresetNames(){
    	String[] PresetNames = new String[params.numOfPresets];
    	int ind = 0;
    	for (String PresetName : params.PresetNames)    		
    	{
    		PresetNames[ind] = PresetName;
    		ind += 1;
    	}
    	return PresetNames;
    }
    
    /**
     * Counts center frequencies, not entries in GEQSettings or in a preset.
     */
    public int getNumBands(){
    	return params.CenterFrequencies.size();
    }
    
    /**
     * True reads the snapshot from the last parse and ignores setter changes made since then;
     * false reads the live list. getSLCParams and getNBParams follow the same rule.
     */
    public int[] getMSRParams(boolean bGetDefaults) {
		if (bGetDefaults)
		{
			return buildIntArray(originalXMLParams.MSRSettings);
		}
		return buildIntArray(params.MSRSettings);
    }
    
    public int[] getSLCParams(boolean bGetDefaults) {
		if (bGetDefaults)
		{
			return buildIntArray(originalXMLParams.SLCSettings);
		}
		return buildIntArray(params.SLCSettings);
    }
    
    public int[] getNBParams(boolean bGetDefaults) {
		if (bGetDefaults)
		{
			return buildIntArray(originalXMLParams.NBSettings);
		}
    	return buildIntArray(params.NBSettings);
    }
    
    /**
     * Passes sample rate and channel count straight to native code; nothing is stored on the Java
     * side.
     */
    public void setParamsForEffects(int nSamplesPerSec, int nNumChannels){
    	nativeSetParamsForEffects(nSamplesPerSec, nNumChannels);        		
    }
    
    /**
     * Passes the caller's array itself, not a copy, to native code.
     */
    public void applyEffects(byte[] pBufferInOut){
    	nativeApplyEffects(pBufferInOut);        		
    }

    /**
     * Each single-value setter overwrites one slot by position and resends the whole list; set
     * throws IndexOutOfBoundsException if no parse has filled that slot yet.
     */
    public void setHFEEnabled(int enabled){
    	params.HFESettings.set(0,enabled);
    	setHFEParams(params.HFESettings);    		
    }
    
    public void setHFEDepth(int depth){
    	params.HFESettings.set(1,depth);
    	setHFEParams(params.HFESettings);    		
    }
    
    /**
     * Volume slots exist from the constructor, so these setters work before any parse: slot 0 is
     * enable, 1 gain, 2 extGain, 3 scale, 4 balance and 5 mute.
     */
    public void setVolumeEnabled(int enabled){
    	params.VolumeSettings.set(0,enabled);
    	setVolumeParams(params.VolumeSettings);    		
    }
    
    public void setVolumeGain(int dB_gain){
    	params.VolumeSettings.set(1,dB_gain);
    	setVolumeParams(params.VolumeSettings);    		
    }

    public void setVolumeExtGain(int lin_gain){
    	params.VolumeSettings.set(2,lin_gain);
    	setVolumeParams(params.VolumeSettings);    		
    }
    
    public void setVolumeScale(int scale){
    	params.VolumeSettings.set(3,scale);
    	setVolumeParams(params.VolumeSettings);    		
    }
    
    public void setVolumeBalance(int balance){
    	params.VolumeSettings.set(4,balance);
    	setVolumeParams(params.VolumeSettings);    		
    }
    
    public void setVolumeMute(int volMute){
    	params.VolumeSettings.set(5,volMute);
    	setVolumeParams(params.VolumeSettings);    		
    }
    
    /**
     * The slot order is enable, level, boost, cutoff, so cutoff is slot 3 and boost is slot 2.
     */
    public void setNBEnabled(int enable){
    	params.NBSettings.set(0,enable);
    	setNBParams(params.NBSettings);    		
    }
    
    public void setNBCutoff(int cutoff){
    	params.NBSettings.set(3,cutoff);
    	setNBParams(params.NBSettings);    		
    }
    
    public void setNBBoost(int boost){
    	params.NBSettings.set(2,boost);
    	setNBParams(params.NBSettings);    		
    }

    public void setNBLevel(int level){
    	params.NBSettings.set(1,level);
    	setNBParams(params.NBSettings);    		
    }
    
    public void setMSREnabled(int enabled){
    	params.MSRSettings.set(0,enabled);
    	setMSRParams(params.MSRSettings);    		
    }

    /**
     * With three or fewer MSR entries, two -1 entries are appended so that slots 3 and 4 exist.
     * From the usual three parsed entries the list grows to five, and slot 3 stays -1 until
     * setMSRMaxProfile fills it.
     */
    public void setMUPUpmixEnabled(int enabled){
    	if (params.MSRSettings.size() <= 3)
    	{
    		params.MSRSettings.add(-1);
    		params.MSRSettings.add(-1);
    	}
    	params.MSRSettings.set(4,enabled);
    	setMSRParams(params.MSRSettings);
    }
    
    /**
     * Shares the padding rule with setMUPUpmixEnabled, so either one can be called first.
     */
    public void setMSRMaxProfile(int MaxProfile){
    	if (params.MSRSettings.size() <= 3)
    	{
    		params.MSRSettings.add(-1);
    		params.MSRSettings.add(-1);
    	}
    	params.MSRSettings.set(3,MaxProfile);
    	setMSRParams(params.MSRSettings);    		
    }
    
    public void setMSRBrightness(int brightness){
    	params.MSRSettings.set(2,brightness);
    	setMSRParams(params.MSRSettings);    		
    }
    
    public void setMSRRoomMode(int RoomMode){
    	params.MSRSettings.set(1,RoomMode);
    	setMSRParams(params.MSRSettings);    		
    }

    /**
     * Fade slots come from the constructor, so these setters work before any parse; time starts at
     * 0x100.
     */
    public void setFadeEnabled(int enabled){
        params.FadeSettings.set(0,enabled);
        setFadeParams(params.FadeSettings);    		
    }
    
    public void setFadeVolume(int volume){
        params.FadeSettings.set(1,volume);
        setFadeParams(params.FadeSettings);    		
    }

    public void setFadeTime(int time){
        params.FadeSettings.set(2,time);
        setFadeParams(params.FadeSettings);    		
    }
    
    public void setGEQEnabled(int enabled){
        params.GEQSettings.set(0,enabled);
    	setGEQParams(params.GEQSettings);
    }
    
    /**
     * Writes the same gain into slots 2 and 3, the default and custom attenuation slots in
     * setGEQParams's labels.
     */
    public void setGEQPreampGain(int log_gain){
        params.GEQSettings.set(2,log_gain);
        params.GEQSettings.set(3,log_gain);
    	setGEQParams(params.GEQSettings);
    }
    
    public void setGEQMaxBoost(int max_boost){
        params.GEQSettings.set(4,max_boost);
    	setGEQParams(params.GEQSettings);
    }
    
    /**
     * Band slots are found by adding 4 to the index, so bandIndex 1 maps to slot 5 (logged as
     * GEQBand1) and bandIndex 7 maps to slot 11.
     */
    public void setGEQBandGain(int bandIndex, int log_gain){
        params.GEQSettings.set(bandIndex + 4,log_gain);
    	setGEQParams(params.GEQSettings);
    }
    
    public void setSLCEnabled(int enabled){
    	params.SLCSettings.set(0,enabled);
    	setSLCParams(params.SLCSettings);    		
    }
    
    public void setSLCLevel(int log_level){
    	params.SLCSettings.set(1,log_level);
    	setSLCParams(params.SLCSettings);    		
    }
    
    public void setSLCDepth(int depth){
    	params.SLCSettings.set(2,depth);
    	setSLCParams(params.SLCSettings);    		
    }
    
    /**
     * These three setters edit the same slots as setSSEParams.
     */
    public void setSSEnabled(int enabled){
    	params.SSESettings.set(0,enabled);
    	setSSEControlParams(params.SSESettings);    		
    }
    
    public void setSSEWidth(int width){
    	params.SSESettings.set(1,width);
    	setSSEControlParams(params.SSESettings);    		
    }

    public void setSSEspkmode(int spkmode){
    	params.SSESettings.set(2,spkmode);
    	setSSEControlParams(params.SSESettings);    		
    }

    /**
     * A JNI library implementing these must be loaded before the first call, or the call throws
     * UnsatisfiedLinkError. The two public ones can be called directly and bypass the Java-side
     * lists.
     */
    public native void nativeUnlockAudioEffects(boolean unlock);
    public native void nativeEnableMSR(boolean enable);
	private native void nativeCreateAudioEffects(boolean enable);
	private native void nativeSetSPKEQControlParams(int[] controlParams);
	private native void nativeSetNBControlParams(int[] controlParams);
	private native void nativeSetGEQControlParams(int[] controlParams);
	private native void nativeSetHFEControlParams(int[] controlParams);
	private native void nativeSetMSRControlParams(int[] controlParams);
	private native void nativeSetSSEControlParams(int[] controlParams);
	private native void nativeSetFadeControlParams(int[] controlParams);
	private native void nativeSetSLCControlParams(int[] controlParams);	
	private native void nativeSetVolumeControlParams(int[] controlParams);

	/**
	 * setEQPreset always passes the name upper-cased, with either a preset's bands or the caller's
	 * array.
	 */
	private native void nativeSetGEQPreset(String PresetName,int[] EQParams);
	
	private native void nativeSetDevice(String DeviceName);
	
	private native int[] nativeGetMinMaxGains();

	private native void nativeSetParamsForEffects(int nSamplesPerSec,int nNumChannels);
	
	private native void nativeApplyEffects(byte[] pBufferInOut);
}
