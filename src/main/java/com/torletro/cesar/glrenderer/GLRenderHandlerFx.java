/*
 * Runs one GL shader effect through a fixed lifecycle. init sizes two framebuffer/texture pairs,
 * builds a program from the GLFX vertex and fragment sources, and registers the uniform handlers
 * of its parameters. For each frame, predrawRenderObj records the bound framebuffer and resizes
 * the FBOs if needed. prepare then turns elapsed time into each handler's progress. drawRenderObj
 * binds the target, activates the program, lets handlers set uniforms, binds the input textures to
 * consecutive units and draws every shape. Texture units come from GLRenderer's shared counter,
 * and -1 marks any GL name not yet allocated.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.GLFXParameter;
import com.torletro.cesar.glfx.GLSLHandler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class GLRenderHandlerFx extends GLRenderHandlerFxInterface implements ShapeModifier {
	/**
	 * -1 means no program is built: initProgram builds only while it is -1, and drawRenderObj
	 * draws nothing while it stays -1.
	 */
	protected int							 mProgramObject    = -1;
	/**
	 * Keyed by identity, so two handlers that compare equal still get separate entries and each is
	 * initialised, driven and released on its own.
	 */
	protected Map<GLSLHandler, GLFXParameter> mHandlerMap      = new IdentityHashMap<GLSLHandler, GLFXParameter>();
	protected int[]							 mOutFBTexID	   = { -1 };											// output FBO texture
	protected int[]							 mOutFBObj		   = { -1 };											// output FBO
	protected int[]							 mOffScreenFBTexID = { -1 };											// offscreen FBO texture
	protected int[]							 mOffScreenFBObj   = { -1 };											// offscreen FBO
	protected List<GLShape>					 mGLShapeList	   = new ArrayList<GLShape>();						// Shape List
	protected GLFX							 mGLFX             = null;
	protected int							 mViewWidth		   = 0;
	protected int							 mViewHeight       = 0;
	/**
	 * Framebuffer that was bound when predrawRenderObj last ran; RENDER_TO_SCREEN binds it again
	 * instead of assuming framebuffer 0.
	 */
	private int 							 mPrimaryFramebuffer;
	/**
	 * Read only when the fragment shader is compiled, so setIsOESInput must come before init to
	 * have any effect.
	 */
	protected boolean						 mExternalOESTexure;
	
	protected static final String			 TEXTURE 		   = "texture.png";
	private static final String				 TAG 			   = "GLRenderHandlerFX";
	protected static final boolean			 DEBUG_LOG		   = false;
	
	@SuppressWarnings("unchecked")
	public GLRenderHandlerFx(Map<String,Object> param) {
		// The "mGLFX" entry must be a Map; any other type fails the cast here.
		mGLFX = new GLFX((Map<String, Object>)param.get("mGLFX"));
	}
	
	protected void debugLog(String str) {
		if(DEBUG_LOG) {
			Log.v(TAG, str);
		}
	}
	
	/**
	 * Takes the next unit from the shared counter and advances it, then binds the texture there
	 * and points the sampler uniform at that unit. For example, with the counter at 2 the texture
	 * goes on GL_TEXTURE2, the uniform gets 2 and the counter becomes 3.
	 */
	protected void attach2DTex(final int programObject, final String uniformTex, final int texID) {
		final int textureCount = GLRenderer.getGLTexCount();
		GLRenderer.setGLTexCount(GLRenderer.getGLTexCount() + 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureCount);
		GLRenderer.checkGlError("glActiveTexture:");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
		GLRenderer.checkGlError("glBindTexture:");
		
		int textureParamHandle = GLES20.glGetUniformLocation(programObject, uniformTex);
		GLRenderer.checkGlError("glGetUniformLocation");
		GLES20.glUniform1i(textureParamHandle, textureCount);
		GLRenderer.checkGlError("glUniform1i:");
	}
	
	/**
	 * Same unit allocation as attach2DTex, but binds to the GL_TEXTURE_EXTERNAL_OES target.
	 */
	protected void attachOESTex(final int programObject, final String uniformTex, final int texID) {
		final int textureCount = GLRenderer.getGLTexCount();
		GLRenderer.setGLTexCount(GLRenderer.getGLTexCount() + 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureCount);
		GLRenderer.checkGlError("glActiveTexture");
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID);
		GLRenderer.checkGlError("glBindTexture");

		final int textureParamHandle = GLES20.glGetUniformLocation(programObject, uniformTex);
		GLRenderer.checkGlError("glGetUniformLocation");
		GLES20.glUniform1i(textureParamHandle, textureCount);
		GLRenderer.checkGlError("glUniform1i");
	}
	
	/**
	 * Looks up the interpolation by name and, if it has an interpolator, remaps progress;
	 * otherwise progress is returned unchanged. CYCLE scales the input first, so progress 0.25
	 * with cycle 4 feeds 1.0 to the interpolator.
	 */
	protected float getInterpolation(final float oriProgress, final String progressMode, final float cycle) {
		float newProgress = oriProgress;
		GLFXParameter.Interpolation interpolation = GLFXParameter.Interpolation.valueOf(progressMode);
		if(interpolation != null) {
			if(interpolation.getInterpolator() != null) {
				if(interpolation.equals(GLFXParameter.Interpolation.CYCLE)) {
					newProgress = interpolation.getInterpolator().getInterpolation(oriProgress * cycle);
				}
				else {
					newProgress = interpolation.getInterpolator().getInterpolation(oriProgress);
				}
			}
		}
		
		return newProgress;
	}
	
	/**
	 * Allocates only when both slots hold -1, so calling it again keeps existing objects. The RGBA
	 * byte texture is sized to the view with null data, so its contents are undefined until drawn
	 * into. It is attached to the FBO later, in bindFrameBuffer. The status check here only logs.
	 */
	protected void initFBO(final int[] outFBObj, final int[] outFBTexID, final int outViewWidth, final int outViewHeight) {
		if( (outFBTexID[0] == -1) && (outFBObj[0] == -1) ) {
			GLES20.glGenFramebuffers(1, outFBObj, 0);
			GLES20.glGenTextures(1, outFBTexID, 0);
			// configure the FBO texture
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFBTexID[0]);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			
			GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outViewWidth, outViewHeight,
			                     0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			if(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
				debugLog("glCheckFramebufferStatus: ok");
			}
			else {
				debugLog("glCheckFramebufferStatus: fail");
			}
		}	
	}
	
	/**
	 * Both pairs share the current view size; to change size they must be released first, as
	 * predrawRenderObj does.
	 */
	protected void initAllFBO() {
		initFBO(mOutFBObj, mOutFBTexID, mViewWidth, mViewHeight);
		initFBO(mOffScreenFBObj, mOffScreenFBTexID, mViewWidth, mViewHeight);
	}
	
	/**
	 * Returns 0 on every failure: null source, failed glCreateShader, or failed compile. A failed
	 * compile writes its log to the error log and deletes the shader.
	 */
	protected int loadShader(final int shaderType, final String source) {
		int shader = 0;
		int[] compiled = new int[1];
		if(source != null) {
			debugLog("loadShader: shaderType=" + shaderType);
			// Create the shader object
			shader = GLES20.glCreateShader(shaderType);
			if (shader == 0) {
				Log.e(TAG, "loadShader: glCreateShader fail");
				shader = 0;
			}
			else {
				debugLog("loadShader: shader=" + shader);
				// Load the shader source
				GLES20.glShaderSource(shader, source);
				GLRenderer.checkGlError("glShaderSource " + shaderType);
				// Compile the shader
				GLES20.glCompileShader(shader);
				GLRenderer.checkGlError("glCompileShader");
				// Check the compile status
				GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
				if (compiled[0] == 0) {
					Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
					GLES20.glDeleteShader(shader);
					shader = 0;
				}
			}
		}
		return shader;
	}

	/**
	 * Builds from "vertex.glsl" and "fragment.glsl" with empty headers. With a null GLFX or a
	 * failed build, mProgramObject remains -1.
	 */
	protected void initProgram() {
		if(mProgramObject != -1) {
			debugLog("initProgram: already init");
		}
		else {
			if(mGLFX == null) {
				Log.e(TAG, "initGLRendererObj: null GLFX");
			}
			else {
				mProgramObject = buildProgram("vertex", "fragment");
			}
		}
	}
	
	/**
	 * The shaders are deleted in finally whether linking succeeds or not. A linked program keeps
	 * its attached shaders alive, so only the separate shader handles are freed here. Returns -1
	 * on any failure.
	 */
	final protected int buildProgram(final String vertexShader, final String vertexShaderHeader, final String fragmentShader, final String fragmentShaderHeader) {
		int programObject = -1;
		int vertexShaderObject = 0;
		int fragmentShaderObject = 0;
		try {
			vertexShaderObject = loadVertexShader(vertexShader, vertexShaderHeader);
			fragmentShaderObject = loadFragmentShader(fragmentShader, fragmentShaderHeader);
			programObject = linkProgram(vertexShaderObject, fragmentShaderObject);
			if(programObject == -1) {
				Log.e(TAG, "loadShaderAndLinkProgram: invalid ProgramObject");
				programObject = -1;
			}
		}
		finally {
			if(vertexShaderObject >= 0) {
				debugLog("releaseResource: VertexShaderObject=" + vertexShaderObject);
				GLES20.glDeleteShader(vertexShaderObject);
		    }
			if(fragmentShaderObject >= 0) {
				debugLog("releaseResource: FragmentShaderObject=" + fragmentShaderObject);
				GLES20.glDeleteShader(fragmentShaderObject);
		    }
		}
		return programObject;
	}

	final protected int buildProgram(final String vertexShader, final String fragmentShader) {
		return buildProgram(vertexShader, "", fragmentShader, "");
	}
	
	final protected int loadVertexShader(final String vertexShaderName, final String vertexShaderHeader) {
		// The header text goes before the code GLFX returns for the name plus ".glsl", e.g.
		// "vertex" reads "vertex.glsl".
		int vertexShaderObject = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderHeader + mGLFX.getVertexShaderCode(vertexShaderName + ".glsl"));
		if(vertexShaderObject == 0) {
			Log.e(TAG, "loadShaderAndLinkProgram: invalid vertexShaders");
			vertexShaderObject = 0;
	    }
		return vertexShaderObject;
	}
	
	final protected int loadFragmentShader(final String fragmentShaderName, final String fragmentShaderHeader) {
		String macroStr = "";
		// When the input is an OES texture, this macro is placed between the header and the shader
		// code, so the source can branch on INPUT_IS_OES_TEXTURE.
		if(mExternalOESTexure) {
			macroStr = "#define INPUT_IS_OES_TEXTURE \n";
		}
		int fragmentShaderObject = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderHeader + macroStr + mGLFX.getFragmentShaderCode(fragmentShaderName + ".glsl"));
		if(fragmentShaderObject == 0) {
			Log.e(TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
			fragmentShaderObject = 0;
	    }
		return fragmentShaderObject;
	}
	
	final protected int linkProgram(final int vertexShaderObject, final int fragmentShaderObject) {
		int programObject = -1;
	    int[] linked = new int[1];
	    programObject = GLES20.glCreateProgram ();
	    debugLog("linkProgram: programObject=" + programObject);
	    // glCreateProgram returns 0 on failure; it is mapped to -1 to match the class's "not
	    // built" value.
	    if(programObject == 0) {
			Log.e(TAG, "linkProgram: glCreateProgram fail!");
			programObject = -1;
		}
	    else {
		    GLES20.glAttachShader (programObject, vertexShaderObject);
		    GLES20.glAttachShader (programObject, fragmentShaderObject);
		    GLES20.glLinkProgram (programObject);
		    GLES20.glGetProgramiv (programObject, GLES20.GL_LINK_STATUS, linked, 0);
		    if (linked[0] == 0) {
		    	Log.e(TAG, "Error linking program:");
		    	Log.e(TAG, GLES20.glGetProgramInfoLog(programObject));
		    	GLES20.glDeleteProgram (programObject);
		    	programObject = -1;
		    }
	    }
	    return programObject;
	}
	
	/**
	 * Runs once per fill: a non-empty map skips it, and releaseParameterHandler empties the map so
	 * a later init registers again. Only parameters whose GL type matches UNIFORM, ignoring case,
	 * and that have a handler are initialised with the async flag and stored.
	 */
	protected void initHandler(final boolean async) {
		if(mHandlerMap == null) {
			debugLog("initHandler: cannot init");
		}
		else if(!mHandlerMap.isEmpty()) {
			debugLog("initHandler: already init");
		}
		else {
			GLFXParameter parameter = null;
			debugLog("initHandler:");
			for(String key : mGLFX.getParameterList()) {
				debugLog("initHandler: key=" + key);
				parameter = mGLFX.getParameter(key);
				if(parameter.getGLType().equalsIgnoreCase(GLFXParameter.GLType.UNIFORM.toString())) {
					GLSLHandler handler = parameter.getGLSLHandler();
					if(handler != null) {
						handler.init(async);
						mHandlerMap.put(handler, parameter);
					}
				}
			}
		}
	}

	protected void releaseProgramObject() {
		// Only positive names are deleted; afterwards the field returns to -1 so initProgram can
		// rebuild.
		if(mProgramObject > 0) {
			debugLog("releaseResource: ProgramObject=" + mProgramObject);
			GLES20.glDeleteProgram(mProgramObject);
			mProgramObject = -1;
		}	
	}
	
	protected void releaseParameterHandler() {
		for(GLSLHandler handler : mHandlerMap.keySet()) {
			// Each handler is released before the map is cleared, so no handler outlives its
			// entry.
			handler.doRelease();
		}
		mHandlerMap.clear();
	}
	
	/**
	 * Frees the texture and framebuffer and resets each slot to -1, which lets initFBO allocate
	 * them again.
	 */
	protected void releaseFBOBuffer(final int[] FBObj, final int[] FBTexID) {
		if(FBTexID[0] > 0) {
			debugLog("releaseBlurFBOBuffer: fboTexID=" + FBTexID[0]);
	    	GLES20.glDeleteTextures(1, FBTexID, 0);
	    	FBTexID[0] = -1;
		}
		
		if(FBObj[0] > 0) {
			debugLog("releaseBlurFBOBuffer: fbo=" + FBObj[0]);
			GLES20.glDeleteFramebuffers(1, FBObj, 0);
			FBObj[0] = -1;
	    }
	}
	
	protected void releaseAllFBO() {
		releaseFBOBuffer(mOutFBObj, mOutFBTexID);
		releaseFBOBuffer(mOffScreenFBObj, mOffScreenFBTexID);
	}
	
	@Override
	public void drawRenderObj(Map<String, Object> param) {
		// Every key must be present with the right type; a missing renderToFBO fails when unboxed.
		boolean renderToFBO = (Boolean)param.get("renderToFBO");
		String oesNameList[] = (String[])param.get("oesNameList");
		int oesTexIDList[] = (int[])param.get("oesTexIDList");
		String fboNameList[] = (String[])param.get("fboNameList");
		int fboTexIDList[] = (int[])param.get("fboTexIDList");
		float projectionMatrix[] = (float[])param.get("projectionMatrix");
		float viewMatrix[] = (float[])param.get("viewMatrix");
		String renderMode = (String)param.get("renderMode");
		
		// Order matters: bind the target, reset the unit counter, use the program, then set
		// uniforms, because glUniform* applies to the program in use.
		if(mProgramObject != -1) {
			//bind back to output frame buffer
			if(renderMode.equals(GLRendererObj.Mode.RENDER_TO_FBO.toString())) {
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
				
				// Reset output frame buffer
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			} else if (renderMode.equals(GLRendererObj.Mode.RENDER_TO_SCREEN.toString())) {
				bindPrimaryFramebuffer();
				GLRenderer.checkGlError("glBindFramebuffer:0");
			}
			
			// Reset texture count to 0
			GLRenderer.setGLTexCount(0);
			
			// select a program to be active
			GLES20.glUseProgram(mProgramObject);
			GLRenderer.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
			
			// set uniform values
			for(GLSLHandler handler : mHandlerMap.keySet()) {
				handler.doWork(mProgramObject);
				GLRenderer.checkGlError("Handler doWork");
			}
			
			// set external texture to GLES20
			for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
				attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
			}

			// set normal texture to GLES20
			for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
				attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
			}	
			
			// projection matrix
			int u_PMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
			GLRenderer.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(u_PMatrixLoc, 1, false, projectionMatrix, 0);
			GLRenderer.checkGlError("glUniformMatrix4fv");
	
			// view matrix
			int u_VMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
			GLRenderer.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(u_VMatrixLoc, 1, false, viewMatrix, 0);
			GLRenderer.checkGlError("glUniformMatrix4fv");

			// draw shapes
			for(GLShape shape : mGLShapeList) {
				// Every shape is drawn with the same active program and bound textures, in list
				// order.
				shape.draw(mProgramObject, renderToFBO);
				GLRenderer.checkGlError("draw shape:");
			}
		}
	}

	@Override
	public void prepare(Map<String, Object> param) {
		long startTime = (Long)param.get("startTime");
		long endTime = (Long)param.get("endTime");
		long timeUs = (Long)param.get("timeUs");
		
		float newProgress = 0.0f;
		// Linear progress over the window. For example, start 1,000,000, end 3,000,000 and time
		// 1,500,000 give 500,000 / 2,000,000 = 0.25. It is not clamped, so times outside the
		// window give values below 0 or above 1. Equal start and end give infinity or NaN through
		// float division.
		float oriProgress = (float)(timeUs - startTime) / (endTime - startTime);
		
		for(GLSLHandler handler : mHandlerMap.keySet()) {
			GLFXParameter parameter = mHandlerMap.get(handler);
			debugLog("prepareRenderObj: oriProgress=" + oriProgress + ", glfx=" + mGLFX.getName());
			newProgress = getInterpolation(oriProgress, parameter.getProgressMode(), parameter.getProgressCycle());
			debugLog("prepareRenderObj: newProgress=" + newProgress + ", glfx=" + mGLFX.getName());
			
			handler.setProgress(newProgress);
		}
	}

	@Override
	public void init(Map<String, Object> param) {
		// viewWidth, viewHeight and async must all be present; a missing key fails when unboxed.
		int outViewWidth = (Integer)param.get("viewWidth");
		int outViewHeight = (Integer)param.get("viewHeight");
		boolean async = (Boolean)param.get("async");
		
		mViewWidth = outViewWidth;
		mViewHeight = outViewHeight;
		
		// The FBOs use the view size stored just above, so the size must be set first.
		initAllFBO();
		initProgram();
		initHandler(async);
	}

	@Override
	public void release() {
		// Frees FBOs, program and handlers; a later init can rebuild them because every slot
		// returns to its empty state.
		releaseAllFBO();
		releaseProgramObject();
		releaseParameterHandler();
	}

	@Override
	public int getOutFBObj() {
		// Returns -1 until init has allocated the output FBO.
		return mOutFBObj[0];
	}

	@Override
	public int getOutFBTexID() {
		return mOutFBTexID[0];
	}
	
	@Override
	public void setIsOESInput(Boolean bOES) {
		mExternalOESTexure = bOES;
	}
	
	@Override
	public void addShape(GLShape obj) {
		mGLShapeList.add(obj);
	}

	@Override
	public void clearShapeList() {
		mGLShapeList.clear();
	}

	@Override
	public GLShape shapeAt(int index) {
		return mGLShapeList.get(index);
	}

	@Override
	public int shapeCount() {
		return mGLShapeList.size();
	}

	/**
	 * Reattaches the texture as colour attachment 0 on every bind; an incomplete framebuffer is
	 * only logged.
	 */
	protected void bindFrameBuffer(int[] outFBObj, int[] outFBTexID) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFBObj[0]);
		GLRenderer.checkGlError("glBindFramebuffer: FBObj=" + outFBObj[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outFBTexID[0], 0);
		GLRenderer.checkGlError("glFramebufferTexture2D: FBTexID=" + outFBTexID[0]);
		
		if(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.e(TAG, "glCheckFramebufferStatus: fail");
		}
	}

	protected void bindPrimaryFramebuffer() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPrimaryFramebuffer);
	}
	
	@Override
	public void predrawRenderObj(Map<String, Object> param) {
		// Saves whichever framebuffer the caller has bound, so screen rendering goes back to it.
		final int[] old = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, old, 0);
		mPrimaryFramebuffer = old[0];
		
		int viewWidth = (Integer)param.get("viewWidth");
		int viewHeight = (Integer)param.get("viewHeight");
		
		// A change in either dimension reallocates both FBOs. For example, going from 1280x720 to
		// 1920x1080 produces new texture names, so getOutFBTexID must be read again afterwards.
		if ((viewWidth != mViewWidth) || (viewHeight != mViewHeight)) {
			mViewWidth = viewWidth;
			mViewHeight = viewHeight;
			
			releaseAllFBO();
			initAllFBO();
		}
	}
}
