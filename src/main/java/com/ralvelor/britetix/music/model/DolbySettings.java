/*
 * Process-wide holder of sound-effect settings with fixed starting values, created lazily by
 * getInstance and discarded by reset. Every other member only reads or writes one field. Nothing
 * here applies, checks or saves a value; callers read the shared instance and act on it.
 */
package com.ralvelor.britetix.music.model;

public class DolbySettings {

	/**
	 * Shared instance; null until the first getInstance call and again after reset.
	 */
	private static DolbySettings instance = null;

	/**
	 * Six of the eight effect switches start on; SLC and SoleMate start off.
	 */
	private boolean enableHFE = true;
	private boolean enableVolume = true;
	private boolean enableNaturalBass = true;
	private boolean enableMobileSurround = true;
	private boolean enableFade = true;
	private boolean enableGEQ = true;
	private boolean enableSLC = false;
	private boolean enableSoleMate = false;
	
	/**
	 * Numeric defaults below are plain starting values; no setter checks a range, so any int is
	 * stored as given.
	 */
	private int HFEDepth = 0;
	
	private int volumeGain = 0;
	private int volumeExtGain = 0;
	/**
	 * Scale type starts at 1, unlike the other volume values, which start at 0.
	 */
	private int volumeScaleType = 1;
	private int volumeBalance = 0;
	private boolean volumeMute = false;
	
	/**
	 * Bass starts with cutoff 6, boost 3 and level 0.
	 */
	private int bassCutoff = 6;
	private int bassBoost = 3;
	private int bassLevel = 0;
	
	/**
	 * Surround starts with upmix on, max profile 2, and brightness and room mode both 1.
	 */
	private boolean surroundUpmixEnable = true;
	private int surroundMaxProfile = 2;
	private int surroundBright = 1;
	private int surroundRoomMode = 1;
	
	private int fadeTargetVolume = 0;
	/**
	 * Fade time starts at 256 with target volume 0.
	 */
	private int fadeTime = 256;
	
	private int geqPreAmp = 0;
	/**
	 * Equalizer starts with max boost 24 and all seven bands and the pre-amp at 0.
	 */
	private int geqMaxBoost = 24;
	private int geqBand1 = 0;
	private int geqBand2 = 0;
	private int geqBand3 = 0;
	private int geqBand4 = 0;
	private int geqBand5 = 0;
	private int geqBand6 = 0;
	private int geqBand7 = 0;
	
	private int slcLevel = 0;
	private int slcDepth = 0;
	
	private int sseWidth = 0;
	private int sseMode = 0;
	
	/**
	 * Protected, so only this package and subclasses can construct one; getInstance is the shared
	 * route.
	 */
	protected DolbySettings() {
	}	
	
	
	/**
	 * Creates the instance on first call and returns the same one after that until reset runs.
	 */
	public static DolbySettings getInstance() {
		if (instance == null) {
		    instance = new DolbySettings();
		}
		return instance;
	}
	
	/**
	 * After reset, the next getInstance builds a fresh object with the defaults above. References
	 * held from before keep their values but are no longer shared.
	 */
	public static void reset() {
		instance = null;
	}
	

	public boolean isEnableHFE() {
		return enableHFE;
	}


	public void setEnableHFE(boolean enableHFE) {
		this.enableHFE = enableHFE;
	}


	public boolean isEnableVolume() {
		return enableVolume;
	}


	public void setEnableVolume(boolean enableVolume) {
		this.enableVolume = enableVolume;
	}


	public boolean isEnableNaturalBass() {
		return enableNaturalBass;
	}


	public void setEnableNaturalBass(boolean enableNaturalBass) {
		this.enableNaturalBass = enableNaturalBass;
	}


	public boolean isEnableMobileSurround() {
		return enableMobileSurround;
	}


	public void setEnableMobileSurround(boolean enableMobileSurround) {
		this.enableMobileSurround = enableMobileSurround;
	}


	public boolean isEnableFade() {
		return enableFade;
	}


	public void setEnableFade(boolean enableFade) {
		this.enableFade = enableFade;
	}


	public boolean isEnableGEQ() {
		return enableGEQ;
	}


	public void setEnableGEQ(boolean enableGEQ) {
		this.enableGEQ = enableGEQ;
	}


	public boolean isEnableSLC() {
		return enableSLC;
	}


	public void setEnableSLC(boolean enableSLC) {
		this.enableSLC = enableSLC;
	}


	public boolean isEnableSoleMate() {
		return enableSoleMate;
	}


	public void setEnableSoleMate(boolean enableSoleMate) {
		this.enableSoleMate = enableSoleMate;
	}


	public int getHFEDepth() {
		return HFEDepth;
	}


	/**
	 * The parameter differs in case from the field, so the assignment reaches the field without
	 * this.
	 */
	public void setHFEDepth(int hFEDepth) {
		HFEDepth = hFEDepth;
	}


	public int getVolumeGain() {
		return volumeGain;
	}


	public void setVolumeGain(int volumeGain) {
		this.volumeGain = volumeGain;
	}


	public int getVolumeExtGain() {
		return volumeExtGain;
	}


	public void setVolumeExtGain(int volumeExtGain) {
		this.volumeExtGain = volumeExtGain;
	}


	public int getVolumeScaleType() {
		return volumeScaleType;
	}


	public void setVolumeScaleType(int volumeScaleType) {
		this.volumeScaleType = volumeScaleType;
	}


	public int getVolumeBalance() {
		return volumeBalance;
	}


	public void setVolumeBalance(int volumeBalance) {
		this.volumeBalance = volumeBalance;
	}


	/**
	 * Mute is a separate flag and does not change the stored gain values.
	 */
	public boolean isVolumeMute() {
		return volumeMute;
	}


	public void setVolumeMute(boolean volumeMute) {
		this.volumeMute = volumeMute;
	}


	public int getBassCutoff() {
		return bassCutoff;
	}


	public void setBassCutoff(int bassCutoff) {
		this.bassCutoff = bassCutoff;
	}


	public int getBassBoost() {
		return bassBoost;
	}


	public void setBassBoost(int bassBoost) {
		this.bassBoost = bassBoost;
	}


	public int getBassLevel() {
		return bassLevel;
	}


	public void setBassLevel(int bassLevel) {
		this.bassLevel = bassLevel;
	}


	public boolean isSurroundUpmixEnable() {
		return surroundUpmixEnable;
	}


	public void setSurroundUpmixEnable(boolean surroundUpmixEnable) {
		this.surroundUpmixEnable = surroundUpmixEnable;
	}


	public int getSurroundMaxProfile() {
		return surroundMaxProfile;
	}


	public void setSurroundMaxProfile(int surroundMaxProfile) {
		this.surroundMaxProfile = surroundMaxProfile;
	}


	public int getSurroundBright() {
		return surroundBright;
	}


	public void setSurroundBright(int surroundBright) {
		this.surroundBright = surroundBright;
	}


	public int getSurroundRoomMode() {
		return surroundRoomMode;
	}


	public void setSurroundRoomMode(int surroundRoomMode) {
		this.surroundRoomMode = surroundRoomMode;
	}


	public int getFadeTargetVolume() {
		return fadeTargetVolume;
	}


	public void setFadeTargetVolume(int fadeTargetVolume) {
		this.fadeTargetVolume = fadeTargetVolume;
	}


	public int getFadeTime() {
		return fadeTime;
	}


	public void setFadeTime(int fadeTime) {
		this.fadeTime = fadeTime;
	}


	public int getGeqPreAmp() {
		return geqPreAmp;
	}


	public void setGeqPreAmp(int geqPreAmp) {
		this.geqPreAmp = geqPreAmp;
	}


	public int getGeqMaxBoost() {
		return geqMaxBoost;
	}


	public void setGeqMaxBoost(int geqMaxBoost) {
		this.geqMaxBoost = geqMaxBoost;
	}


	/**
	 * The seven bands are separate fields, so code reading all bands calls each getter in turn.
	 */
	public int getGeqBand1() {
		return geqBand1;
	}


	public void setGeqBand1(int geqBand1) {
		this.geqBand1 = geqBand1;
	}


	public int getGeqBand2() {
		return geqBand2;
	}


	public void setGeqBand2(int geqBand2) {
		this.geqBand2 = geqBand2;
	}


	public int getGeqBand3() {
		return geqBand3;
	}


	public void setGeqBand3(int geqBand3) {
		this.geqBand3 = geqBand3;
	}


	public int getGeqBand4() {
		return geqBand4;
	}


	public void setGeqBand4(int geqBand4) {
		this.geqBand4 = geqBand4;
	}


	public int getGeqBand5() {
		return geqBand5;
	}


	public void setGeqBand5(int geqBand5) {
		this.geqBand5 = geqBand5;
	}


	public int getGeqBand6() {
		return geqBand6;
	}


	public void setGeqBand6(int geqBand6) {
		this.geqBand6 = geqBand6;
	}


	public int getGeqBand7() {
		return geqBand7;
	}


	public void setGeqBand7(int geqBand7) {
		this.geqBand7 = geqBand7;
	}


	/**
	 * SLC level and depth are stored even while enableSLC is false.
	 */
	public int getSlcLevel() {
		return slcLevel;
	}


	public void setSlcLevel(int slcLevel) {
		this.slcLevel = slcLevel;
	}


	public int getSlcDepth() {
		return slcDepth;
	}


	public void setSlcDepth(int slcDepth) {
		this.slcDepth = slcDepth;
	}


	/**
	 * SSE width and mode start at 0 and are only stored and returned.
	 */
	public int getSseWidth() {
		return sseWidth;
	}


	public void setSseWidth(int sseWidth) {
		this.sseWidth = sseWidth;
	}


	public int getSseMode() {
		return sseMode;
	}


	public void setSseMode(int sseMode) {
		this.sseMode = sseMode;
	}

}
