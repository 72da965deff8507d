/*
 * Turns a movie Segment into an ordered list of GLRendererObjs ready for rendering. compileSegment
 * checks the view size stored by setViewSize and hands the work to SegmentCompiler. Its
 * constructor first compiles every cut: titles become texture and title objects, while videos and
 * images become a chain of effect objects fed by the cut's OESHandler. It then folds the objects
 * of each transition's cuts into one transition object at the slot of the earliest of them.
 * SingleGLRendererObj and its Builder create each object: they pick a creator by Type, add crop
 * and rotation uniforms to the effect, and rescale shape vertices to keep the media aspect ratio.
 * Every object comes from the client's GLRendererObjCreator, and effect definitions come from
 * GLFXManager.
 */
package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Log;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.GLFXParamColor;
import com.torletro.cesar.glfx.GLFXParamFloat;
import com.torletro.cesar.glfx.GLFXParamTexture;
import com.torletro.cesar.glfx.GLFXParameter;
import com.torletro.cesar.glfx.OESHandler;
import com.torletro.cesar.glfxmanager.GLFXManager;
import com.torletro.cesar.glrenderer.GLPlane;
import com.torletro.cesar.glrenderer.GLRendererObj;
import com.torletro.cesar.glrenderer.GLShape;
import com.torletro.cesar.glrenderer.ShapeModifier;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Effect;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaImage;
import com.torletro.cesar.movie.MediaTitle;
import com.torletro.cesar.movie.MediaVideo;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentCut;
import com.torletro.cesar.movie.SegmentEffect;
import com.torletro.cesar.movie.SegmentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * VideoComposer would create proper GLRendererObj (including animation) according to input
 * media/segment, and return a list of prepared GLRendererObjs.
 *
 */
public class VideoComposer {
    private static final String TAG = "VideoComposer";
    /**
     * Compile-time switch for debugLog; while it is false, debug messages are dropped and only the
     * Log.e errors reach logcat.
     */
    private static final boolean DEBUG_LOG = false;
    /**
     * View size in pixels. Both stay 0 until setViewSize is called, and compileSegment returns an
     * empty list while either is not positive, so setViewSize must come first.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    /**
     * Only stores the size. It is read when a SegmentCompiler is created, so a later change
     * affects later compileSegment calls, not lists already returned.
     */
    public void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    /**
     * Compile the input media data to a list of GLRendererObjs
     * After compile, the media data is compiled to several GLRendererObjs with proper media handler(video/image/title).
     *
     * @param segment input media data
     * @param resourceCacheManager manager
     * @param glRendererObjCreator creator is to create GLRendererObj, client provide
     * @return the compiled GLRendererObjs, or an empty list on invalid input
     */
    public List<GLRendererObj> compileSegment(Segment segment, ResourceCacheManager resourceCacheManager,
                                                   GLRendererObjCreator glRendererObjCreator) {
        // Invalid input yields the shared immutable empty list rather than null, so callers can
        // iterate the result but must not add to it.
        if (segment == null || resourceCacheManager == null || glRendererObjCreator == null) {
            Log.e(TAG, "Invalid parameter");
            return SegmentCompiler.EMPYT_RENDER_OBJ_LIST;
        }

        // Also guards the width / height divisions done later: with a zero height, every aspect
        // ratio would be infinite or NaN.
        if (mViewWidth <= 0 || mViewHeight <= 0) {
            Log.e(TAG, "Invalid view size: " + Integer.toString(mViewWidth) + " x " + Integer.toString(mViewHeight));
            return SegmentCompiler.EMPYT_RENDER_OBJ_LIST;
        }

        // All compilation happens inside the SegmentCompiler constructor. The result is that
        // compiler's own mutable list: cuts keep their item order, and each transition sits in
        // place of its cuts.
        SegmentCompiler compiledSegment = new SegmentCompiler(
                segment, resourceCacheManager, glRendererObjCreator, mViewWidth, mViewHeight);
        return compiledSegment.getCompiledSegmentRendererObjs();
    }

    /**
     * Splits items by runtime type and keeps their relative order. Items that are neither
     * SegmentCut nor SegmentEffect are dropped, and the output lists are appended to, not cleared.
     */
    static void classifySegmentItems(List<SegmentItem> itemList, List<SegmentCut> segmentCutList, List<SegmentEffect> segmentEffectList) {
        for (SegmentItem item : itemList) {
            if (item instanceof SegmentCut) {
                segmentCutList.add((SegmentCut) item);
            } else if (item instanceof SegmentEffect) {
                segmentEffectList.add((SegmentEffect) item);
            }
        }
    }

    /**
     * Appends each non-null object compiled for a cut and maps the cut to it. Because put
     * overwrites, the map ends up holding the cut's last non-null object, which is the one
     * parseTransitionCuts later finds. A title with no background yields shadow then text, so the
     * text object is mapped.
     */
    static void updateSegmentRendererObjs(SegmentCut cutItem, List<GLRendererObj> cutAssociatedObjList,
                                                   List<GLRendererObj> segmentRendererObjs,
                                                   Map<SegmentCut, GLRendererObj> displayRendererMap) {
        for (GLRendererObj r : cutAssociatedObjList) {
            if (r == null) {
                continue;
            }
            displayRendererMap.put(cutItem, r);
            segmentRendererObjs.add(r);
            debugLog("updateSegmentRendererObjList: addRO " + r.getGLFX().getName());
        }
    }

    /**
     * Output debug information in logcat
     *
     * @param msg - message to be printed out
     */
    static void debugLog(String msg) {
        if (DEBUG_LOG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Builds the effect chain for one cut in a fixed order: the Cut's own effects, or one default
     * effect spanning the SegmentCut's start to end when the Cut has none, then the effects placed
     * on the SegmentCut. For example, a Cut with no effects and one SegmentCut effect yields
     * [Default, thatEffect]. The default is chosen before segment effects are appended, so those
     * effects never suppress it. Order matters because compileEffectList feeds each effect into
     * the next.
     */
    static List<Effect> getEffectList(SegmentCut cutItem, ResourceCacheManager resourceCacheManager) {
        List<Effect> effects = new ArrayList<Effect>();

        // Add copied effects from source media
        List<Effect> cutEffects = cutItem.getCut().getEffectList();
        if (cutEffects != null) {
            // Copies the references into a new list, so appending below does not change the Cut's
            // own list.
            effects.addAll(cutEffects);
        }

        // If no effect on media, create default
        if (effects.isEmpty()) {
            Effect effect = getDefaultEffect(cutItem.getStartTime(), cutItem.getEndTime());
            effects.add(effect);
        }

        // Append effects on SegmentCut
        List<Effect> segmentEffects = cutItem.getEffectList();
        if (segmentEffects != null) {
            effects.addAll(segmentEffects);
        }

        return effects;
    }

    /**
     * Builds a new Effect on each call around the GLFX that GLFXManager returns for the private
     * Default effect, timed to the given range.
     */
    private static Effect getDefaultEffect(long start, long end) {
        Effect emptyEffect = new Effect();
        GLFXManager mgr = GLFXManager.getInstance(null);
        emptyEffect.setEffect(mgr.getEffect("private_", "Default"));
        emptyEffect.setStartTime(start);
        emptyEffect.setEndTime(end);
        return emptyEffect;
    }

    /**
     * A GLFX counts as a particle effect only by its exact name. glfx must not be null, since its
     * name is read. The answer decides both the Builder type and how compileEffectList attaches
     * the object.
     */
    static boolean isParticleEffect(GLFX glfx) {
        return "ParticleSnow".equals(glfx.getName());
    }

    /**
     * Supplied by the caller of compileSegment. Every GLRendererObj in this code is made through
     * it, from the GLFX the builder has prepared.
     */
    public static interface GLRendererObjCreator {
        public GLRendererObj createRenderObj(GLFX glfx);
    }

    /**
     * Does the whole compilation in its constructor, in two passes. Cuts come first, so every cut
     * has an object in the list and the map. Transitions come second: they look those objects up
     * and replace them.
     */
    static class SegmentCompiler {
        /**
         * Shared immutable empty list, returned for invalid input and for unknown media; adding to
         * it throws UnsupportedOperationException.
         */
        static final List<GLRendererObj> EMPYT_RENDER_OBJ_LIST = Collections.emptyList();
        /**
         * Result list, filled in the constructor. Transitions remove entries from it and overwrite
         * one slot, so indexes shift during the second pass.
         */
        List<GLRendererObj> mCompiledSegmentRendererObjs = new ArrayList<GLRendererObj>();
        private final GLRendererObjCreator mGLRendererObjCreator;
        private final ResourceCacheManager mResourceCacheManager;
        private final List<SegmentItem> mSegementItems;
        private final int mViewWidth;
        private final int mViewHeight;

        SegmentCompiler(Segment segment, ResourceCacheManager resourceCacheManager,
                        GLRendererObjCreator glRendererObjCreator, int viewW, int viewH) {
            // A read-only view of the segment's item list, not a copy.
            mSegementItems = Collections.unmodifiableList(segment.getItemList());
            mResourceCacheManager = resourceCacheManager;
            mGLRendererObjCreator = glRendererObjCreator;
            mViewWidth = viewW;
            mViewHeight = viewH;

            final List<SegmentCut> segmentCutList = new ArrayList<SegmentCut>();
            final List<SegmentEffect> segmentEffectList = new ArrayList<SegmentEffect>();
            classifySegmentItems(mSegementItems, segmentCutList, segmentEffectList);

            // Identity map keyed by the SegmentCut object, not by equals(). A transition therefore
            // finds its cuts only when its cut list holds the same instances as the segment's item
            // list.
            Map<SegmentCut, GLRendererObj> displayRendererMap = new IdentityHashMap<SegmentCut, GLRendererObj>();
            for (SegmentCut cut : segmentCutList) {
                List<GLRendererObj> cutRenderObjs = compileSegmentCut(cut);
                updateSegmentRendererObjs(cut, cutRenderObjs, mCompiledSegmentRendererObjs, displayRendererMap);
            }

            // Transitions run in item order, each against the list as already changed by earlier
            // ones, and each uses the segment's whole time range.
            for (SegmentEffect segEffect : segmentEffectList) {
                compileSegmentEffect(mCompiledSegmentRendererObjs, displayRendererMap, segEffect, segment.getStartTime(), segment.getEndTime());
            }
        }

        public List<GLRendererObj> getCompiledSegmentRendererObjs() {
            return mCompiledSegmentRendererObjs;
        }

        private void compileSegmentEffect(List<GLRendererObj> segmentRendererObjs,
                                          Map<SegmentCut, GLRendererObj> displayRendererMap,
                                          SegmentEffect segEffect,
                                          long segmentStart, long segmentEnd) {
            // A transition without a GLFX is skipped, and the objects of its cuts stay in the list
            // unchanged.
            GLFX glfx = segEffect.getEffect();
            if (glfx == null) {
                Log.e(TAG, "compileSegmentEffect: null glfx in segmentEffect");
                return;
            }

            // Receives the cut objects in the transition's cut order. That order sets which
            // u_texture index each one gets in createTransitionRenderObj.
            final List<GLRendererObj> cutRenderObjs = new ArrayList<GLRendererObj>();
            // Returns -1 when the effect has no cuts; such a transition is skipped.
            int cutsPos = parseTransitionCuts(segEffect, cutRenderObjs, segmentRendererObjs, displayRendererMap);
            if (cutsPos < 0) {
                return;
            }

            // Both aspect ratios are the view ratio, so the builder rescales the transition's
            // shapes with mediaRatio equal to screenRatio. With a 1920x1080 view both are 1.778,
            // so x is scaled by 1.778 and y by 1. The transition lasts the whole segment, not just
            // the effect's own time.
            GLRendererObj transitionRO = new SingleGLRendererObj.Builder(
                    SingleGLRendererObj.Type.TRANSITION, mGLRendererObjCreator,
                    segmentStart, segmentEnd)
                    .setGLFX(glfx)
                    .setTransitionObjParm(cutRenderObjs)
                    .setAspectRatio(((float) mViewWidth) / ((float) mViewHeight),
                            ((float) mViewWidth) / ((float) mViewHeight))
                    .build()
                    .getObj();
            // The transition takes the slot of the earliest of its cuts, whose other objects
            // parseTransitionCuts has already removed, so n cuts shrink the list by n - 1.
            if (transitionRO != null) {
                segmentRendererObjs.set(cutsPos, transitionRO);
            } else {
                Log.e(TAG, "compileSegmentEffect: null TransitionRO");
            }
        }

        /**
         * Gathers the objects of the transition's cuts into cutRenderObjs, removes all but the
         * earliest of them from the list and returns that earliest index. Trace with list [A,B,C]
         * and cuts [C,A,B]: C at 2 sets cutsPos to 2. A at 0 is earlier, so index 2 is removed,
         * giving [A,B], and cutsPos becomes 0. B at 1 is later and is removed, giving [A].
         * cutRenderObjs ends as [C,A,B] and 0 is returned.
         */
        private int parseTransitionCuts(SegmentEffect segEffect,
                                        List<GLRendererObj> cutRenderObjs,
                                        List<GLRendererObj> segmentRendererObjs,
                                        Map<SegmentCut, GLRendererObj> displayRendererMap) {
            int cutsPos = -1;
            List<SegmentCut> cuts = segEffect.getSegmentCutList();
            if (cuts != null) {
                cutsPos = -1;
                for (SegmentCut cut : cuts) {
                    // Each cut must have been compiled in the first pass and its object must still
                    // be in the list, because roPos is used directly as an index.
                    GLRendererObj cutRO = displayRendererMap.get(cut);
                    int roPos = segmentRendererObjs.indexOf(cutRO);
                    cutRenderObjs.add(segmentRendererObjs.get(roPos));
                    if (cutsPos == -1) {
                        cutsPos = roPos;
                        // Keep the first index of all the transition RenderObjs
                        continue;
                    } else if (roPos < cutsPos) {
                        // update cutsPos to ensure that transition ro position is set to
                        // the first RenderObj of all the transition RenderObjs
                        debugLog("parseTransitionCuts: removeRO" + segmentRendererObjs.get(cutsPos).getGLFX().getName());
                        // Removing the later slot keeps roPos valid: roPos lies before cutsPos, so
                        // it does not shift.
                        segmentRendererObjs.remove(cutsPos);
                        cutsPos = roPos;
                    } else {
                        debugLog("parseTransitionCuts: removeRO " + segmentRendererObjs.get(roPos).getGLFX().getName());
                        // roPos lies after cutsPos here, so removing it leaves cutsPos pointing at
                        // the same object.
                        segmentRendererObjs.remove(roPos);
                    }
                }
            } else {
                Log.e(TAG, "parseTransitionCuts: Transition with no cuts!");
            }
            return cutsPos;
        }

        /**
         * Chains a cut's effects into one tree and returns its outermost object, or null when
         * effects is empty. A general effect wraps the current tail and becomes the new tail. A
         * particle effect hangs on the current tail and leaves it unchanged, unless it comes
         * first, in which case it becomes the tail. For [E1, Snow, E2], E1 is the tail, Snow is
         * attached to E1, then E2 wraps E1 and is returned.
         */
        private GLRendererObj compileEffectList(Media m, List<Effect> effects, OESHandler oesHandler) {
            GLRendererObj tailRO = null;
            for (Effect effect : effects) {
                final GLRendererObj currentRO;
                // The first effect reads the media; later ones read the previous effect's output,
                // which fills the view.
                final float inputRatio = oesHandler != null
                        ? ((float) oesHandler.getTextureDisplayWidth()) / ((float) oesHandler.getTextureDisplayHeight())
                        : ((float) mViewWidth) / ((float) mViewHeight);
                // Crop, like the ratio, comes only from the first effect's handler. For a texture
                // displayed at 1080x1920 on a 1920x1080 view, the first effect gets ratio 0.5625,
                // which scales x by 0.5625 and y by 1. Later effects get 1.778 for both ratios, so
                // x is scaled by 1.778.
                final RectF inputCrop = oesHandler != null ? oesHandler.getTextureCrop() : null;
                // Particle objects get no OESHandler, so they never read the media directly. Both
                // kinds get the media's rotation angles.
                if (isParticleEffect(effect.getEffect())) {
                    currentRO = new SingleGLRendererObj.Builder(
                            SingleGLRendererObj.Type.GLFX_PARTICLE, mGLRendererObjCreator,
                            effect.getStartTime(), effect.getEndTime())
                            .setGLFX(effect.getEffect())
                            .setAspectRatio(inputRatio, ((float) mViewWidth) / ((float) mViewHeight))
                            .setRotationAngle(m.getRotationAngleX(), m.getRotationAngleY(), m.getRotationAngleZ())
                            .setTextureCrop(inputCrop)
                            .build()
                            .getObj();
                } else {
                    currentRO = new SingleGLRendererObj.Builder(
                            SingleGLRendererObj.Type.GLFX_GENERAL, mGLRendererObjCreator,
                            effect.getStartTime(), effect.getEndTime())
                            .setGLFX(effect.getEffect())
                            .setGLFXObjParm(oesHandler)
                            .setAspectRatio(inputRatio, ((float) mViewWidth) / ((float) mViewHeight))
                            .setRotationAngle(m.getRotationAngleX(), m.getRotationAngleY(), m.getRotationAngleZ())
                            .setTextureCrop(inputCrop)
                            .build()
                            .getObj();
                }
                // From here on the loop passes a null handler. This also switches the input ratio
                // to the view ratio and drops the crop for every later effect.
                oesHandler = null;
                if (tailRO != null) {
                    if (isParticleEffect(effect.getEffect())) {

                        // The tail is not advanced, so a following general effect wraps the tail
                        // together with the particle attached to it.
                        addParticleObj(tailRO, currentRO);
                    } else {

                        addFxObj(tailRO, currentRO);
                        tailRO = currentRO;
                    }

                } else {

                    tailRO = currentRO;
                }
            }
            return tailRO;
        }

        /**
         * Attaches a particle object to an existing effect object and sets it to
         * Mode.RENDER_TO_PARENT instead of leaving it as a list entry of its own.
         */
        private void addParticleObj(GLRendererObj tailRO, GLRendererObj newRendererObj) {
            tailRO.addSingleFBRendererObj(newRendererObj);
            newRendererObj.setMode(GLRendererObj.Mode.RENDER_TO_PARENT);
            debugLog("addParticleObj: add " + newRendererObj.getGLFX().getName() + " to " + tailRO.getGLFX().getName());
        }

        /**
         * Makes the new effect the parent of the old tail. The tail now renders to a framebuffer,
         * and the new effect is marked as taking 2D input rather than OES input.
         */
        private void addFxObj(GLRendererObj tailRO, GLRendererObj newRendererObj) {
            newRendererObj.addSubRendererObj(tailRO);
            tailRO.setMode(GLRendererObj.Mode.RENDER_TO_FBO);
            newRendererObj.setIsOESInput(false);
            debugLog("addFxObj: add " + tailRO.getGLFX().getName() + " to " + newRendererObj.getGLFX().getName());
        }

        /**
         * Chooses the compile path by media type. An unknown type is logged and yields the shared
         * empty list, so that cut adds nothing to the result and never enters the map.
         */
        private List<GLRendererObj> compileSegmentCut(SegmentCut cutItem) {

            Media m = cutItem.getCut().getMedia();
            List<GLRendererObj> segmentCutRendererObjs;
            if (m instanceof MediaTitle) {
                segmentCutRendererObjs = compileTitle(cutItem);
            } else if (m instanceof MediaVideo || m instanceof MediaImage) {
                segmentCutRendererObjs = compileVideoImage(cutItem);
            } else {
                Log.e(TAG, "compileSegmentCut: Invalid media type!");
                segmentCutRendererObjs = EMPYT_RENDER_OBJ_LIST;
            }
            return segmentCutRendererObjs;
        }

        /**
         * Returns at most one object: the outermost object of the cut's effect chain. A cut with
         * no OESHandler in the cache manager ends the whole compile with a NullPointerException
         * instead of being skipped.
         */
        private List<GLRendererObj> compileVideoImage(SegmentCut cutItem) {
            List<GLRendererObj> renderOjbs = new ArrayList<GLRendererObj>();
            OESHandler oesHandler = mResourceCacheManager.oesHandlerForCut(cutItem.getCut());
            if (oesHandler != null) {
                List<Effect> effects = getEffectList(cutItem, mResourceCacheManager);
                GLRendererObj tailRO = compileEffectList(cutItem.getCut().getMedia(), effects, oesHandler);
                if (tailRO != null) {
                    renderOjbs.add(tailRO);
                }
            } else {
                throw new NullPointerException("BUG! No OESHandler for " + cutItem.getCut());
            }
            return renderOjbs;
        }

        /**
         * Renders a title in one of two ways. With a BackgroundTexture parameter, it returns one
         * background object with the title objects attached. Without one, it returns separate
         * shadow and text objects. Timing comes from the Cut, not from the SegmentCut.
         */
        private List<GLRendererObj> compileTitle(SegmentCut cutItem) {

            Cut cut = cutItem.getCut();
            long startTime = cut.getStartTime();
            long endTime = cut.getEndTime();
            MediaTitle mediaTitle = (MediaTitle) cut.getMedia();
            // Runs with the view size in pixels before any title object is built.
            mediaTitle.preparePath(mViewWidth, mViewHeight);
            debugLog("compileTitle:,s=" + startTime + ",e=" + endTime);
            List<GLRendererObj> compiledROs = new ArrayList<GLRendererObj>();

            GLRendererObj backgroundRO;
            if (mediaTitle.getTitleGlfx() != null) {
                // The cast assumes that a BackgroundTexture parameter, when present, is a texture
                // parameter. A missing one falls through to the no-background path.
                GLFXParamTexture p = (GLFXParamTexture) mediaTitle.getTitleGlfx().getParameter("BackgroundTexture");
                if (p != null) {
                    backgroundRO = new SingleGLRendererObj.Builder(SingleGLRendererObj.Type.TEXTURE, mGLRendererObjCreator, startTime, endTime)
                            .setTextureObjParm(p)
                            .setAspectRatio(((float) mViewWidth) / ((float) mViewHeight),
                                    ((float) mViewWidth) / ((float) mViewHeight))
                            .build()
                            .getObj();
                    compiledROs.add(backgroundRO);
                    backgroundRO = compiledROs.get(compiledROs.size() - 1);
                    // The shadow object is attached before the text object. setTitleObjParm copies
                    // hasShadow from the title, so this object is built with shadow bitmaps.
                    if (mediaTitle.hasShadow()) {
                        backgroundRO.addSingleFBRendererObj(
                                new SingleGLRendererObj.Builder(SingleGLRendererObj.Type.TITLE,
                                        mGLRendererObjCreator, startTime, endTime)
                                        .setTitleObjParm(mediaTitle)
                                        .build().getObj());
                    }

                    // This object draws the text itself, without shadow bitmaps.
                    backgroundRO.addSingleFBRendererObj(
                            new SingleGLRendererObj.Builder(SingleGLRendererObj.Type.TITLE,
                                    mGLRendererObjCreator, startTime, endTime)
                                    .setTitleObjParm(mediaTitle)
                                    .setShadow(false)
                                    .build().getObj());
                    return compiledROs;
                }

            }

            // Without a background, both objects go straight into the result list, shadow before
            // text.
            if (mediaTitle.hasShadow()) {
                compiledROs.add(new SingleGLRendererObj.Builder(SingleGLRendererObj.Type.TITLE,
                        mGLRendererObjCreator, startTime, endTime)
                        .setTitleObjParm(mediaTitle)
                        .build().getObj());
            }
            compiledROs.add(new SingleGLRendererObj.Builder(SingleGLRendererObj.Type.TITLE,
                    mGLRendererObjCreator, startTime, endTime)
                    .setTitleObjParm(mediaTitle)
                    .setShadow(false)
                    .build().getObj());
            return compiledROs;
        }

    }

    /**
     * Wraps a single GLRendererObj made from a Builder. The object is created in the constructor,
     * so build() either returns a ready object or throws.
     */
    static class SingleGLRendererObj {
        /**
         * Selects the creator in create. Each type needs its own builder setter, otherwise build()
         * throws.
         */
        enum Type {
            TEXTURE,
            TITLE,
            TRANSITION,
            GLFX_GENERAL,
            GLFX_PARTICLE,
        }

        final GLRendererObj mRenderObj;

        /**
         * Fits the media into a box 1 wide and destAspectRatio tall, whose quarter turn is
         * destAspectRatio wide and 1 tall. Both branches keep x:y equal to the media ratio. For
         * media 1.778 on dest 1.778, aspectRatio is 0.5625, so the else branch scales y by 0.5625.
         * For media 0.5 on dest 1.778, aspectRatio is 2, so the first branch gives x 0.889 and y
         * 1.778. A zero Z angle or a non-positive ratio leaves the matrix unchanged.
         */
        private static void scaleMatrixByAspectRatioAndZAngle(float[] modelView,
                                                              float mediaAspectRatio, float destAspectRatio, float rotateZAngle) {
            if (mediaAspectRatio <= 0 || destAspectRatio <= 0 || rotateZAngle == 0) {
                return;
            }
            float aspectRatio = 1.0f / mediaAspectRatio;
            if (destAspectRatio < aspectRatio) {
                Matrix.scaleM(modelView, 0, destAspectRatio, destAspectRatio, 1.0f);
                Matrix.scaleM(modelView, 0, 1.0f / aspectRatio, 1.0f, 1.0f);
            } else {
                Matrix.scaleM(modelView, 0, 1.0f, aspectRatio, 1.0f);
            }
        }

        /**
         * Fits the media into a box destAspectRatio wide and 1 tall, keeping x:y equal to
         * mediaAspectRatio. Non-positive ratios leave the identity. Wider media (dest < media) get
         * x = dest and y = dest / media, so media 2.0 on dest 1.778 gives 1.778 by 0.889.
         * Otherwise x = media and y = 1, so 4:3 on 16:9 gives 1.333 by 1. scaleM multiplies into
         * the matrix, so the two calls compose.
         */
        private static void scaleMatrixByAspectRatio(float[] modelView, float mediaAspectRatio, float destAspectRatio) {
            if (mediaAspectRatio <= 0 || destAspectRatio <= 0) {
                return;
            }
            if (destAspectRatio < mediaAspectRatio) {
                Matrix.scaleM(modelView, 0, destAspectRatio, destAspectRatio, 1.0f);
                Matrix.scaleM(modelView, 0, 1.0f, 1.0f / mediaAspectRatio, 1.0f);
            } else {
                Matrix.scaleM(modelView, 0, mediaAspectRatio, 1.0f, 1.0f);
            }

        }

        /**
         * Resets each shape's vertices before applying the matrix, so the scale replaces any
         * earlier adjustment instead of compounding with it.
         */
        private static void adjustShapeVertex(GLRendererObj r, float[] modelView) {
            ShapeModifier shapeModifier = r.asShapeModifier();
            final int shapeCnt = shapeModifier.shapeCount();
            for (int i = 0; i < shapeCnt; ++i) {
                GLShape shape = shapeModifier.shapeAt(i);
                shape.resetVerticesData();
                shape.modifyVerticesData(modelView);
            }
        }

        public GLRendererObj getObj() {
            return mRenderObj;
        }

        SingleGLRendererObj(Builder builder) {
            mRenderObj = create(builder);
        }

        /**
         * Adds crop and rotation values as extra float uniforms on the builder's GLFX object. For
         * effects, that is the Effect's own GLFX. Crop is given as edges: RectF(0.1, 0, 0.9, 1)
         * yields cropLeft 0.1, cropTop 0, cropWidth 0.8 and cropHeight 1. Rotation uniforms are
         * added only when setRotationAngle saw a non-zero angle. With no crop and no rotation,
         * nothing is added.
         */
        private void addInternalGLFXParameter(Builder builder) {
            if (builder.crop != null) {
                float defaultValue = 1.0f;
                float initialValue = 0.0f;

                // Adding ExtraParameter: cropLeft
                GLFXParamFloat p1 = new GLFXParamFloat(defaultValue, initialValue, builder.crop.left);
                p1.setGLType(GLFXParameter.GLType.UNIFORM.toString());
                p1.setGLName("u_texCroptLeft");
                p1.setName("cropLeft");
                builder.glfx.addParameter(p1);

                // Adding ExtraParameter: cropTop
                GLFXParamFloat p2 = new GLFXParamFloat(defaultValue, initialValue, builder.crop.top);
                p2.setGLType(GLFXParameter.GLType.UNIFORM.toString());
                p2.setGLName("u_texCropTop");
                p2.setName("cropTop");
                builder.glfx.addParameter(p2);

                // Adding ExtraParameter: cropWidth
                GLFXParamFloat p3 = new GLFXParamFloat(defaultValue, initialValue, builder.crop.right - builder.crop.left);
                p3.setGLType(GLFXParameter.GLType.UNIFORM.toString());
                p3.setGLName("u_texCropWidth");
                p3.setName("cropWidth");
                builder.glfx.addParameter(p3);

                // Adding ExtraParameter: cropHeight
                GLFXParamFloat p4 = new GLFXParamFloat(defaultValue, initialValue, builder.crop.bottom - builder.crop.top);
                p4.setGLType(GLFXParameter.GLType.UNIFORM.toString());
                p4.setGLName("u_texCropHeight");
                p4.setName("cropHeight");
                builder.glfx.addParameter(p4);
            }

            if (builder.isRotate) {
                float defaultValue = 1.0f;
                float initialValue = 0.0f;

                // Adding ExtraParameter: rotateAngleX
                GLFXParamFloat p1 = new GLFXParamFloat(defaultValue, initialValue, builder.angleX);
                p1.setGLType(GLFXParameter.GLType.UNIFORM.toString());
                p1.setGLName("rotateAngleX");
                p1.setName("rotateAngleX");
                builder.glfx.addParameter(p1);

                // Adding ExtraParameter: rotateAngleY
                GLFXParamFloat p2 = new GLFXParamFloat(defaultValue, initialValue, builder.angleY);
                p2.setGLType(GLFXParameter.GLType.UNIFORM.toString());
                p2.setGLName("rotateAngleY");
                p2.setName("rotateAngleY");
                builder.glfx.addParameter(p2);

                // Adding ExtraParameter: rotateAngleZ
                GLFXParamFloat p3 = new GLFXParamFloat(defaultValue, initialValue, builder.angleZ);
                p3.setGLType(GLFXParameter.GLType.UNIFORM.toString());
                p3.setGLName("rotateAngleZ");
                p3.setName("rotateAngleZ");
                builder.glfx.addParameter(p3);
            }
        }

        /**
         * Checks the shared fields, builds the object for the chosen type, then applies the
         * aspect-ratio scale if setAspectRatio was called. Every failure is an
         * IllegalArgumentException, including a type whose required field is missing, so a
         * completed call never returns null.
         */
        private GLRendererObj create(Builder builder) {
            if (builder.glRendererObjCreator == null
                    || builder.startTime < 0
                    || builder.endTime < 0) {
                throw new IllegalArgumentException("Incorrect basic parameter");
            }

            GLRendererObj r = null;
            // Required fields by type: TEXTURE needs texture, TITLE needs title, TRANSITION needs
            // glfx and a target list, GLFX_GENERAL needs glfx, and GLFX_PARTICLE needs a glfx
            // whose name marks it as a particle effect.
            switch (builder.type) {
                case TEXTURE: {
                    if (builder.texture != null) {
                        r = createTextureRenderObj(builder.glRendererObjCreator, builder.texture, builder.startTime, builder.endTime);
                    }
                    break;
                }
                case TITLE: {
                    if (builder.title != null) {
                        r = createTitleRenderObj(builder.glRendererObjCreator, builder.startTime, builder.endTime, builder.title, builder.hasShadow);
                    }
                    break;
                }
                case TRANSITION: {
                    if (builder.glfx != null && builder.targetObjList != null) {
                        r = createTransitionRenderObj(builder.glRendererObjCreator, builder.glfx, builder.startTime, builder.endTime, builder.targetObjList);
                    }
                    break;
                }
                case GLFX_GENERAL: {
                    if (builder.glfx != null) {
                        // The extra crop and rotation uniforms are added to the GLFX before it is
                        // passed to the creator.
                        addInternalGLFXParameter(builder);
                        r = createGLFXRenderObj(builder.glRendererObjCreator, builder.glfx, builder.startTime, builder.endTime, builder.oesHandler);
                    }
                    break;
                }
                case GLFX_PARTICLE: {
                    // setGLFX recorded whether the name marks a particle effect. Any other GLFX
                    // requested as GLFX_PARTICLE ends in the exception below.
                    if (builder.glfx != null && builder.isParticleEffect) {
                        addInternalGLFXParameter(builder);
                        r = createGLFXParticleRenderObj(builder.glRendererObjCreator, builder.glfx, builder.startTime, builder.endTime);
                    }
                    break;
                }
            }

            if (r == null) {
                throw new IllegalArgumentException("Type: " + builder.type.toString() + " does not have available creator function");
            }

            // Only builders that called setAspectRatio get the scale. Title objects never call it
            // and keep their shapes as created.
            if (builder.isRequireAdjustModel) {
                float[] modelView = new float[16];
                Matrix.setIdentityM(modelView, 0);
                // Exact float comparison: only angles of exactly ±90 or ±270 degrees take the
                // quarter-turn fit. Other angles, such as 180, use the plain fit.
                if (Math.abs(builder.angleZ) == 90 || Math.abs(builder.angleZ) == 270) {
                    // When undergoing Z-axis rotation,
                    // we should still fill up the background by scaling the ratio based on the Z angle.
                    scaleMatrixByAspectRatioAndZAngle(modelView, builder.mediaRatio, builder.screenRatio, builder.angleZ);
                } else {
                    // Scale the shape to center and fill the entire screen while maintaining aspect ratio
                    // to prevent skewing (horizontal or vertical flip or torsion)
                    scaleMatrixByAspectRatio(modelView, builder.mediaRatio, builder.screenRatio);
                }
                adjustShapeVertex(r, modelView);
            }
            return r;
        }

        /**
         * Adds the given texture parameter to the Default GLFX returned by the manager, then lets
         * the creator build the object around it.
         */
        private GLRendererObj createTextureRenderObj(GLRendererObjCreator glRendererObjCreator,
                                                     GLFXParamTexture texture,
                                                     long startTime, long endTime) {
            debugLog("createTextureRenderObj:s=" + startTime + ",e=" + endTime);
            GLFXManager mgr = GLFXManager.getInstance(null);
            GLFX glfx = mgr.getEffect("private_", "Default");
            glfx.addParameter(texture);
            GLRendererObj renderObj = glRendererObjCreator.createRenderObj(glfx);
            renderObj.setStartTime(startTime);
            renderObj.setEndTime(endTime);
            renderObj.setIsOESInput(false); // Texture is always 2D
            return renderObj;
        }

        /**
         * Builds one object that draws every character. For each index j it adds parameter
         * texture<j>, holding the shadow or plain bitmap, and an opaque white textColor<j>; both
         * use the same GL names, u_texture0 and u_textColor, with GL type NONE. It then adds one
         * plane per character. Both loops run getCharCount() times, so character j has texture j,
         * color j and shape j. TitleAnimationHandler gets the same title and shadow flag.
         */
        private GLRendererObj createTitleRenderObj(GLRendererObjCreator glRendererObjCreator,
                                                   long startTime, long endTime,
                                                   MediaTitle titleMedia, boolean hasShadow) {
            debugLog("createTitleRenderObj:s=" + startTime + ",e=" + endTime);
            GLFXManager mgr = GLFXManager.getInstance(null);
            GLFX glfx = mgr.getEffect("private_", "ColorMultiply");
            for (int j = 0; j < titleMedia.getCharCount(); j++) {
                Bitmap bm = titleMedia.getBitmap(j, hasShadow);
                GLFXParamTexture tex = new GLFXParamTexture(bm);
                tex.setName("texture" + j);
                tex.setGLName("u_texture0");
                tex.setGLType(GLFXParameter.GLType.NONE.toString());
                glfx.addParameter(tex);
                GLFXParamColor color = new GLFXParamColor(0xff, 0xff, 0xff, 0xff);
                color.setName("textColor" + j);
                color.setGLName("u_textColor");
                color.setGLType(GLFXParameter.GLType.NONE.toString());
                glfx.addParameter(color);
            }
            GLRendererObj renderObj = glRendererObjCreator.createRenderObj(glfx);
            ShapeModifier shapeModifier = renderObj.asShapeModifier();
            for (int j = 0; j < titleMedia.getCharCount(); j++) {
                shapeModifier.addShape(new GLPlane.Builder().build());
            }
            renderObj.setStartTime(startTime);
            renderObj.setEndTime(endTime);
            renderObj.setIsOESInput(false); // Title is always 2D texture
            renderObj.setAnimationHandler(new TitleAnimationHandler(titleMedia, hasShadow));
            return renderObj;
        }

        /**
         * Makes the transition the parent of the given objects. Each one renders to a framebuffer
         * whose handler is named u_texture plus its list index, so [B, A] gives B u_texture0 and A
         * u_texture1. This overwrites any earlier name, such as the u_texture0 set by
         * createGLFXRenderObj. The transition's own output handler takes the GLFX name.
         */
        private GLRendererObj createTransitionRenderObj(GLRendererObjCreator glRendererObjCreator,
                                                        GLFX glfx,
                                                        long startTime, long endTime,
                                                        List<GLRendererObj> targetObjList) {
            debugLog("createTransitionRenderObj:" + glfx.getName() + ",s=" + startTime + ",e=" + endTime);
            final GLRendererObj renderObj = glRendererObjCreator.createRenderObj(glfx);
            renderObj.setOutFBHandlerName(glfx.getName());
            renderObj.setStartTime(startTime);
            renderObj.setEndTime(endTime);
            int i = 0;
            for (GLRendererObj ro : targetObjList) {
                ro.setOutFBHandlerName("u_texture" + i);
                ro.setMode(GLRendererObj.Mode.RENDER_TO_FBO);
                renderObj.addSubRendererObj(ro);
                i++;
            }
            return renderObj;
        }

        /**
         * Names the output handler u_texture0. With an OESHandler, the object reads OES input
         * unless the handler uses a framebuffer texture. Without one, it reads 2D input.
         */
        private GLRendererObj createGLFXRenderObj(GLRendererObjCreator glRendererObjCreator,
                                                  GLFX glfx,
                                                  long startTime, long endTime,
                                                  OESHandler oesHandler) {
            debugLog("createGLFXRenderObj:" + glfx.getName() + ",s=" + startTime + ",e=" + endTime);
            GLRendererObj renderObj = glRendererObjCreator.createRenderObj(glfx);
            renderObj.setOutFBHandlerName("u_texture0");
            renderObj.setStartTime(startTime);
            renderObj.setEndTime(endTime);
            if (oesHandler != null) {
                renderObj.setIsOESInput(!oesHandler.useFrameBufferTexture());
                renderObj.addMediaHandler(oesHandler);
                debugLog("compileGLFX: oesHandler " + glfx.getName() + ",s=" + startTime + ",e=" + endTime);
            } else {
                renderObj.setIsOESInput(false);
                debugLog("compileGLFX: 2DHandler " + glfx.getName() + ",s=" + startTime + ",e=" + endTime);
            }
            return renderObj;
        }

        /**
         * Particle objects read 2D input and are marked RENDER_TO_PARENT when created, before
         * addParticleObj attaches them.
         */
        private GLRendererObj createGLFXParticleRenderObj(GLRendererObjCreator glRendererObjCreator,
                                                          GLFX glfx,
                                                          long startTime, long endTime) {
            debugLog("createGLFXParticleRenderObj:" + glfx.getName() + ",s=" + startTime + ",e=" + endTime);
            GLRendererObj renderObj = glRendererObjCreator.createRenderObj(glfx);
            renderObj.setStartTime(startTime);
            renderObj.setEndTime(endTime);
            renderObj.setIsOESInput(false);
            renderObj.setMode(GLRendererObj.Mode.RENDER_TO_PARENT);
            return renderObj;
        }

        /**
         * Collects the settings for one object. The constructor takes the fields every type needs,
         * and each setter fills a type-specific field and returns this for chaining. Unset fields
         * keep Java defaults: null, 0 and false.
         */
        static class Builder {
            Type type;
            GLRendererObjCreator glRendererObjCreator;
            long startTime;
            long endTime;
            float mediaRatio;
            float screenRatio;
            float angleX;
            float angleY;
            float angleZ;
            /**
             * Set only by setAspectRatio; gates the vertex scaling in create.
             */
            boolean isRequireAdjustModel;
            boolean isParticleEffect;
            /**
             * Latched to true by setRotationAngle on any non-zero angle and never cleared; gates
             * the rotation uniforms.
             */
            boolean isRotate;
            // Customized Parameter for various type-specific purpose
            GLFXParamTexture texture;
            MediaTitle title;
            GLFX glfx;
            List<GLRendererObj> targetObjList;
            OESHandler oesHandler;
            RectF crop;
            boolean hasShadow;

            Builder(Type type, GLRendererObjCreator glRendererObjCreator, long startTime, long endTime) {
                this.type = type;
                this.glRendererObjCreator = glRendererObjCreator;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            Builder setTextureObjParm(GLFXParamTexture texture) {
                this.texture = texture;
                return this;
            }

            /**
             * Also sets hasShadow from the title, so setShadow must be called after this to
             * override it.
             */
            Builder setTitleObjParm(MediaTitle title) {
                this.title = title;
                this.hasShadow = title.hasShadow();
                return this;
            }

            private Builder setShadow(boolean hasShadow) {
                this.hasShadow = hasShadow;
                return this;
            }

            /**
             * Records the particle flag when the GLFX is set; GLFX_PARTICLE builds check that flag
             * in create.
             */
            Builder setGLFX(GLFX glfx) {
                this.glfx = glfx;
                this.isParticleEffect = isParticleEffect(glfx);
                return this;
            }

            Builder setTransitionObjParm(List<GLRendererObj> targetObjList) {
                this.targetObjList = targetObjList;
                return this;
            }

            Builder setGLFXObjParm(OESHandler oesHandler) {
                this.oesHandler = oesHandler;
                return this;
            }

            /**
             * Calling this at all enables vertex scaling. Ratios the scale helpers ignore, such as
             * 0, still lead to a reset and an identity transform of the shapes.
             */
            Builder setAspectRatio(float mediaRatio, float screenRatio) {
                this.isRequireAdjustModel = true;
                this.mediaRatio = mediaRatio;
                this.screenRatio = screenRatio;
                return this;
            }

            Builder setRotationAngle(float x, float y, float z) {
                if (x != 0 || y != 0 || z != 0) this.isRotate = true;
                this.angleX = x;
                this.angleY = y;
                this.angleZ = z;
                return this;
            }

            Builder setTextureCrop(RectF crop) {
                this.crop = crop;
                return this;
            }

            SingleGLRendererObj build() {
                return new SingleGLRendererObj(this);
            }
        }
    }
}
