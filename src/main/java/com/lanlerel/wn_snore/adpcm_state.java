package com.lanlerel.wn_snore;

/**
 * State carried between ADPCM calls. A fresh stream starts with both fields at 0.
 */
class adpcm_state {

	long     valprev;	/* Previous output value */
	int  index;			/* Index into stepsize table */
	adpcm_state(){
		this.valprev = 0;
		this.index = 0;
	}
};
