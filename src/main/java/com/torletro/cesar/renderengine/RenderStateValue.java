/*
 * Render states: IDLE once a frame finishes, RENDER while one is requested.
 */
package com.torletro.cesar.renderengine;

enum RenderStateValue {
	IDLE, RENDER 
}
