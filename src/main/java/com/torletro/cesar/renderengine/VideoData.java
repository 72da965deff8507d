/*
 * Tracks one segment, its render objects and the cuts still being prepared for it, with every
 * method synchronized on the instance. reset releases both collections for good. Afterwards the
 * render list reads as null, the preparing set reads as empty, and adds and removes are ignored.
 */
package com.torletro.cesar.renderengine;

import com.torletro.cesar.glrenderer.GLRendererObj;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Segment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

class VideoData {
	private Set<Cut> preparingCutList = null;
	private final Segment segment;
	private List<GLRendererObj> glRendererObjList = null;

	VideoData(Segment segment, List<GLRendererObj> glRendererObjList) {
		// Identity-based set, so cuts match by reference rather than by equals.
		this.preparingCutList = Collections.newSetFromMap(new IdentityHashMap<Cut, Boolean>());
		this.segment = segment;
		this.glRendererObjList = glRendererObjList;
	}

	public synchronized void reset() {
		if (preparingCutList != null) {
			preparingCutList.clear();
			preparingCutList = null;
		}

		if (glRendererObjList != null) {
			// The list is the caller's own instance, so this empties it for anyone else holding
			// it.
			glRendererObjList.clear();
			glRendererObjList = null;
		}
	}

	public synchronized Segment getSegment() {
		return segment;
	}

	public synchronized List<GLRendererObj> getGlRendererObjList() {
		return glRendererObjList;
	}

	public synchronized boolean isPreparingCutListEmpty() {
		return preparingCutList == null ? true : preparingCutList.isEmpty();
	}

	public synchronized void clearPreparingCutList() {
		if (preparingCutList != null) {
			preparingCutList.clear();
		}
	}

	public synchronized void addToPreparingCutList(Cut cut) {
		if (preparingCutList != null) {
			preparingCutList.add(cut);
		}
	}

	public synchronized void removeFromPreparingCutList(Cut cut) {
		if (preparingCutList != null) {
			preparingCutList.remove(cut);
		}
	}
}
