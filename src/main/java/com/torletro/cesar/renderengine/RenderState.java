/*
 * Monitor holding the render state, shared by next() and the render-done callback.
 */
package com.torletro.cesar.renderengine;

class RenderState {
	final VideoIterator owner;
	RenderStateValue state;
	RenderState(VideoIterator base) {
		this.owner = base;
		this.state = RenderStateValue.IDLE;
	}
}
