/*
 * Builds a category-to-name map of GLFX effects from an effect-list XML stream, then fills each
 * effect with parameters read from a ParameterList.xml inside the assets of the effect's package.
 * loadEffectListFromXML is the only public entry point. For each effect element it resolves the
 * package (falling back to the caller's), the package's data dir, its Resources and an optional
 * render-handler class, builds a GLFX and hands it to parseParameter. Parameter elements are
 * dispatched on parameter_type to one builder per kind; the builders read child tags through
 * getTextByTag, substitute the DEFAULT_* strings for optional tags, and convert text with toFloat,
 * toInt and toBoolean, which turn absent or malformed values into 0 or false. Render classes come
 * either from the effect package's own class loader or from a plugin jar copied out of this app's
 * assets into a private directory.
 */
package com.torletro.cesar.glfxmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.GLFXParamBool;
import com.torletro.cesar.glfx.GLFXParamBoundingBox;
import com.torletro.cesar.glfx.GLFXParamColor;
import com.torletro.cesar.glfx.GLFXParamFloat;
import com.torletro.cesar.glfx.GLFXParamInt;
import com.torletro.cesar.glfx.GLFXParamSelection;
import com.torletro.cesar.glfx.GLFXParamTexture;
import com.torletro.cesar.glfx.GLFXParameter;
import com.torletro.cesar.glfx.GLFXParameter.CLParameterType;
import com.torletro.cesar.glrenderer.GLRenderHandlerFxInterface;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EffectListParser {

	/**
	 * EFFECT_FOLDER is the root of the asset path built per effect as Effects/<category>/<name>;
	 * PARAMETER_XML and EFFECT_TEXTURE are file names looked up under the path the GLFX reports
	 * from getFilePath.
	 */
	public static final String EFFECT_XML = "EffectList.xml";
	public static final String EFFECT_FOLDER = "Effects";
	/**
	 * These strings are element names matched through getTextByTag, which searches all descendants
	 * of an element, not just its direct children.
	 */
	public static final String EFFECT_PARAMETER = "effect_parameter";
	public static final String EFFECT_ID = "effect_id";
	public static final String EFFECT_PACKAGE = "effect_package";
	public static final String PARAMETER_XML = "ParameterList.xml";
	public static final String EFFECT_TEXTURE = "texture.png";
	private static final String TAG = "EffectListParser";
	/**
	 * Both flags are false, so debugLogD and debugLogW print nothing, though their message strings
	 * are still built at each call site.
	 */
	private static final boolean DEBUG_LOGD = false;
	private static final boolean DEBUG_LOGW = false;
	public static final String PARAMETER_SELECTION = "selection";
	public static final int BUF_SIZE = 8192;
	/**
	 * The same name serves as the asset name in this app and as the file name inside the private
	 * "dex" directory.
	 */
	public static final String PLUGIN_DEX_NAME = "plugin_dex.jar";
	public static final String EFFECT_NAME = "effect_name";
	public static final String EFFECT_CATEGORY = "effect_category";
	public static final String EFFECT_CLASSNAME = "foreign_class";
	public static final String PARAMETER_NAME = "parameter_name";
	public static final String PARAMETER_TYPE = "parameter_type";
	public static final String PARAMETER_OFFSET = "offset";
	public static final String PARAMETER_RANGE = "range";
	public static final String PARAMETER_VALUE = "value";
	public static final String PARAMETER_TOP_VALUE = "top_value";
	public static final String PARAMETER_RIGHT_VALUE = "right_value";
	public static final String PARAMETER_BOTTOM_VALUE = "bottom_value";
	public static final String PARAMETER_LEFT_VALUE = "left_value";
	public static final String PARAMETER_ALPHA_VALUE = "alpha_value";
	public static final String PARAMETER_RED_VALUE = "red_value";
	public static final String PARAMETER_GREEN_VALUE = "green_value";
	public static final String PARAMETER_BLUE_VALUE = "blue_value";
	public static final String PARAMETER_LOWER_BOUND = "lower_bound";
	public static final String PARAMETER_UPPER_BOUND = "upper_bound";
	public static final String DATA_TYPE = "data_type";
	public static final String GLSL_NAME = "glsl_name";
	public static final String GLSL_TYPE = "glsl_type";
	public static final String PROGRESS_MODE = "progress_mode";
	public static final String PROGRESS_CYCLE = "progress_cycle";

	public static final String PLUGIN_PACKAGE_NAME = "com.torletro.cesar.glfxplugin";

	/**
	 * Defaults are strings so they go through the same toFloat/toInt conversion as parsed text; a
	 * missing offset becomes "0", which becomes 0.
	 */
	public static final String DEFAULT_OFFSET = "0";
	public static final String DEFAULT_RANGE = "1";
	public static final String DEFAULT_RIGHT_VALUE = "1";
	public static final String DEFAULT_BOTTOM_VALUE = "1";
	public static final String DEFAULT_TOP_VALUE = "0";
	public static final String DEFAULT_LEFT_VALUE = "0";
	public static final String DEFAULT_ALPHA = "1";

	/**
	 * All members are static and the constructor is private, so no instance is ever created.
	 */
	private EffectListParser() {
	}

	/**
	 * Returns false only for a null argument or an unparseable document; a bad single effect is
	 * logged and skipped. The caller's map is added to, not cleared, so repeated calls merge into
	 * it.
	 */
	public static boolean loadEffectListFromXML(final Context context, final InputStream inputStream,
			HashMap<String, HashMap<String, GLFX>> effectList) {
		debugLogD("loadEffectListFromXML");

		if (context == null) {
			Log.e(TAG, "loadEffectListFromXML: invalid context");
			return false;
		}
		if (inputStream == null) {
			Log.e(TAG, "loadEffectListFromXML: invalid inputStream");
			return false;
		}
		if (effectList == null) {
			Log.e(TAG, "loadEffectListFromXML: invalid effectList");
			return false;
		}

		final Document doc = getDocument(inputStream);
		if (doc == null) {
			Log.e(TAG, "Document parse fail");
			return false;
		}
		debugLogD("Root element :" + doc.getDocumentElement().getNodeName());

		// Returns every "effect" element at any depth, in document order.
		final NodeList effects = doc.getElementsByTagName("effect");
		for (int i = 0; i < effects.getLength(); i++) {
			final Node effect = effects.item(i);
			debugLogD("Current Element :" + effect.getNodeName());

			if (effect.getNodeType() == Node.ELEMENT_NODE) {
				final Element element = (Element) effect;
				// Values are the raw, untrimmed text content, so surrounding whitespace ends up in
				// map keys and in the asset path built below.
				String name = getTextByTag(element, EFFECT_NAME);
				String category = getTextByTag(element, EFFECT_CATEGORY);
				String packageName = getTextByTag(element, EFFECT_PACKAGE);
				String id = getTextByTag(element, EFFECT_ID);

				// A missing or empty package means the effect lives in the calling app;
				// isSamePackage is then true.
				if (packageName == null || packageName.isEmpty()) {
					packageName = context.getPackageName();
					debugLogW("loadEffectListFromXML: no PackageName for " + name + " use context.getPackageName()", null);
				}

				if (name == null || category == null || packageName == null || id == null) {
					Log.e(TAG, "parse name/category/packageName/id fail: skip...");
					continue;
				}

				debugLogD("DOM_Node effect_name " + name);
				debugLogD("DOM_Node effect_category " + category);
				debugLogD("DOM_Node package_name " + packageName);
				// isSamePackage decides which class-loading route loadForeignClass takes.
				boolean isSamePackage = context.getPackageName().equals(packageName);

				// Null when the package is not installed; it is passed on to GLFX unchanged.
				String packageDir = getPackageDir(context, packageName);
				debugLogD("packageDir=" + packageDir);
				final String foreignClassName = getTextByTag(element, EFFECT_CLASSNAME);
				debugLogD("DOM_Node foreign_class " + foreignClassName);
				// Null when foreign_class is absent or the class cannot be found; the GLFX is
				// still built with a null class.
				Class<? extends GLRenderHandlerFxInterface> foreignClass = loadForeignClass(context, packageName,
						foreignClassName, isSamePackage);

				// Without the package's Resources its assets cannot be read, so the whole effect
				// is skipped.
				Resources resources = getResources(context, packageName);
				if (resources == null) {
					Log.e(TAG, "getResourcesForApplication fail: skip..." + " effect_name=" + name + " effect_category="
							+ category + " package_name=" + packageName);
					continue;
				}

				// For example, category "Blur" and name "Gaussian" give "Effects/Blur/Gaussian"
				// where the separator is "/".
				String effectDirectory = EFFECT_FOLDER + File.separator + category + File.separator + name;

				GLFX glfxEffect = new GLFX(name, id, category, packageName, packageDir, resources, foreignClass,
						effectDirectory, isSamePackage);

				// An IOException, such as a missing ParameterList.xml, is only printed; the effect
				// is still stored, keeping any parameters added before the failure.
				try {
					EffectListParser.parseParameter(glfxEffect);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Two-level map keyed by category, then by name; a second effect with the same
				// name in the same category replaces the first.
				HashMap<String, GLFX> newEffectMap = effectList.get(category);
				if (newEffectMap == null) {
					newEffectMap = new HashMap<String, GLFX>();
					newEffectMap.put(name, glfxEffect);
					effectList.put(category, newEffectMap);
				} else {
					newEffectMap.put(name, glfxEffect);
				}

			}
		}
		return true;
	}

	/**
	 * Returns null if the package is not installed; only a debug warning is logged.
	 */
	private static String getPackageDir(final Context context, final String packageName) {
		String dataDir = null;
		try {
			dataDir = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			debugLogW("NameNotFoundException:", e);
		}
		return dataDir;
	}

	/**
	 * Returns null if the package is not installed; the caller then skips the effect.
	 */
	private static Resources getResources(final Context context, final String packageName) {
		PackageManager pm = context.getPackageManager();
		Resources res = null;
		try {
			res = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns null on any failure (no factory, no builder, parse error) so callers need only a
	 * null check.
	 */
	private static Document getDocument(final InputStream inputStream) {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		if (documentBuilderFactory == null) {
			Log.e(TAG, "DocumentBuilderFactory create fail");
			return null;
		}

		// Refuse external entities where the parser supports it
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			debugLogW("external entity features not supported", e);
		}

		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		if (documentBuilder == null) {
			Log.e(TAG, "newDocumentBuilder fail");
			return null;
		}

		Document document = null;
		try {
			document = documentBuilder.parse(inputStream);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (document == null) {
			Log.e(TAG, "Document parse fail");
			return null;
		}
		// Merges adjacent text nodes and drops empty ones, so the text read through getTextContent
		// comes from a normalized tree.
		document.getDocumentElement().normalize();

		return document;
	}

	/**
	 * Reads through the effect's own Resources, so the file comes from the effect package's
	 * assets, not the caller's. An IOException from opening the file propagates, while the finally
	 * block closes the stream on every exit path, including the early return.
	 */
	private static void parseParameter(GLFX effect) throws IOException {
		String parameterListPath = effect.getFilePath();
		debugLogD("parseParameter: parameterListPath=" + parameterListPath + " effect=" + effect.getName());

		InputStream parameterList = null;
		try {
			parameterList = effect.getResources().getAssets()
					.open(parameterListPath + File.separator + PARAMETER_XML);
			final Document doc = getDocument(parameterList);
			if (doc == null) {
				Log.e(TAG, "Document parse fail");
				return;
			}
			debugLogD("Root element :" + doc.getDocumentElement().getNodeName());

			// Every effect_parameter element at any depth, in document order.
			final NodeList parameters = doc.getElementsByTagName(EFFECT_PARAMETER);
			for (int i = 0; i < parameters.getLength(); i++) {
				final Node parameter = parameters.item(i);
				debugLogD("Current Node :" + parameter.getNodeName());

				if (parameter.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) parameter;
					String name = getTextByTag(element, PARAMETER_NAME);
					String dataType = getTextByTag(element, DATA_TYPE);
					String glName = getTextByTag(element, GLSL_NAME);
					String glType = getTextByTag(element, GLSL_TYPE);
					String progressMode = getTextByTag(element, PROGRESS_MODE);
					String progressCycle = getTextByTag(element, PROGRESS_CYCLE);

					// Only name, glsl_name and glsl_type are required; data_type, progress_mode
					// and progress_cycle may be null when passed on, and a missing progress_cycle
					// becomes 0f through toFloat.
					if (name == null || glName == null || glType == null) {
						Log.e(TAG, "get Parameter name/type fail");
						continue;
					}

					debugLogD("DOM_Node_Color p " + name + " " + glName);

					// The type-specific object is built first; the fields common to every kind are
					// then set on whatever it returns.
					GLFXParameter p = EffectListParser.parseParameterType(effect, element);
					if (p == null) {
						Log.e(TAG, "invalid parameter! " + name);
						continue;
					}

					p.setName(name);
					p.setGLName(glName);
					p.setGLType(glType);
					p.setProgressMode(progressMode);
					p.setProgressCycle(toFloat(progressCycle));
					p.setDataType(dataType);
					effect.addParameter(p);
				}
			}
		} finally {
			if (parameterList != null) {
				parameterList.close();
			}
		}
	}

	/**
	 * Returns null when parameter_type is missing, unrecognized, or the chosen builder rejects the
	 * element; parseParameter then skips that parameter.
	 */
	private static GLFXParameter parseParameterType(final GLFX effect, final Element element) {
		String pType = getTextByTag(element, PARAMETER_TYPE);
		if (pType == null) {
			Log.e(TAG, "parseParameterType PARAMETER_TYPE fail");
			return null;
		}

		debugLogD("parseParameterType " + pType);

		GLFXParameter p = null;
		// The text is compared case-insensitively with each CLParameterType's toString(), so
		// differing letter case in the XML still matches.
		if (pType.equalsIgnoreCase(CLParameterType.FLOAT.toString())) {
			p = parseFloat(element);
		} else if (pType.equalsIgnoreCase(CLParameterType.INT.toString())) {
			p = parseInteger(element);
		} else if (pType.equalsIgnoreCase(CLParameterType.TEXTURE.toString())) {
			p = parseTexture(effect, element);
		} else if (pType.equalsIgnoreCase(CLParameterType.BOOLEAN.toString())) {
			p = parseBoolean(element);
		} else if (pType.equalsIgnoreCase(CLParameterType.COLOR.toString())) {
			p = parseColor(element);
		} else if (pType.equalsIgnoreCase(CLParameterType.SELECTION.toString())) {
			p = parseSelection(element);
		} else if (pType.equalsIgnoreCase(CLParameterType.BOUNDINGBOX.toString())) {
			p = parseBoundingBox(element);
		} else {
			Log.e(TAG, "pType invalid parameter! ");
		}
		return p;
	}

	/**
	 * value is required; offset defaults to 0 and range to 1. For example, value "0.5" with no
	 * offset or range gives GLFXParamFloat(1.0, 0.0, 0.5), with arguments in the order range,
	 * offset, value.
	 */
	private static GLFXParameter parseFloat(final Element element) {
		String range = getTextByTag(element, PARAMETER_RANGE);
		String offset = getTextByTag(element, PARAMETER_OFFSET);
		String value = getTextByTag(element, PARAMETER_VALUE);

		if (value == null) {
			Log.e(TAG, "parseParameterType: FLOAT no range", null);
			return null;
		}

		if (offset == null) {
			debugLogW("parseParameterType: FLOAT no offset", null);
			offset = DEFAULT_OFFSET;
		}

		if (range == null) {
			debugLogW("parseParameterType: FLOAT no value", null);
			range = DEFAULT_RANGE;
		}

		return new GLFXParamFloat(toFloat(range), toFloat(offset), toFloat(value));
	}

	/**
	 * Same rules as parseFloat but with toInt. Integer.parseInt accepts neither decimals nor
	 * surrounding whitespace, so "2.5" or " 2 " becomes 0.
	 */
	private static GLFXParameter parseInteger(final Element element) {
		String range = getTextByTag(element, PARAMETER_RANGE);
		String offset = getTextByTag(element, PARAMETER_OFFSET);
		String value = getTextByTag(element, PARAMETER_VALUE);
		if (value == null) {
			Log.e(TAG, "parseParameterType: INT no range", null);
			return null;
		}

		if (offset == null) {
			debugLogW("parseParameterType: INT no offset", null);
			offset = DEFAULT_OFFSET;
		}

		if (range == null) {
			debugLogW("parseParameterType: INT no value", null);
			range = DEFAULT_RANGE;
		}

		return new GLFXParamInt(toInt(range), toInt(offset), toInt(value));
	}

	/**
	 * Reads nothing from the element: the texture is texture.png under the effect's file path,
	 * loaded through the effect's Resources.
	 */
	private static GLFXParameter parseTexture(final GLFX effect, final Element element) {
		GLFXParamTexture parameterTexture = new GLFXParamTexture(effect.getResources(), effect.getName());
		parameterTexture.setTexturePath(effect.getFilePath() + File.separator + EFFECT_TEXTURE);
		return parameterTexture;
	}

	private static GLFXParameter parseBoolean(final Element element) {
		String value = getTextByTag(element, PARAMETER_VALUE);
		if (value == null) {
			Log.e(TAG, "parseParameterType BOOLEAN fail");
			return null;
		}
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
		// gives false.
		return new GLFXParamBool(toBoolean(value));
	}

	/**
	 * Alpha defaults to "1", while red, green and blue are each required. Every channel is parsed
	 * as an int, so "0.5" becomes 0.
	 */
	private static GLFXParameter parseColor(final Element element) {
		String alphaValue = getTextByTag(element, PARAMETER_ALPHA_VALUE);
		String redValue = getTextByTag(element, PARAMETER_RED_VALUE);
		String greenValue = getTextByTag(element, PARAMETER_GREEN_VALUE);
		String blueValue = getTextByTag(element, PARAMETER_BLUE_VALUE);

		if (alphaValue == null) {
			debugLogW("parseParameterType: COLOR no alpha", null);
			alphaValue = DEFAULT_ALPHA;
		}
		if (redValue == null) {
			Log.e(TAG, "parseParameterType: COLOR no red");
			return null;
		}

		if (greenValue == null) {
			Log.e(TAG, "parseParameterType: COLOR no green");
			return null;
		}
		if (blueValue == null) {
			Log.e(TAG, "parseParameterType: COLOR no blue");
			return null;
		}
		return new GLFXParamColor(toInt(alphaValue), toInt(redValue), toInt(greenValue), toInt(blueValue));
	}

	private static GLFXParameter parseSelection(final Element element) {
		String value = getTextByTag(element, PARAMETER_VALUE);
		if (value == null) {
			Log.e(TAG, "parseParameterType: no value");
			return null;
		}

		// Titles are taken from every selection descendant in document order; with no such
		// elements the array is empty.
		NodeList selectionList = element.getElementsByTagName(PARAMETER_SELECTION);
		if (selectionList == null) {
			Log.e(TAG, "parseParameterType: no selection");
			return null;
		}

		String[] itemTitles = new String[selectionList.getLength()];
		for (int j = 0; j < selectionList.getLength(); j++) {
			Node texts = selectionList.item(j);
			itemTitles[j] = texts.getTextContent();
		}

		// value is parsed as an int, so non-integer text becomes 0.
		GLFXParamSelection parameterSelection = new GLFXParamSelection(toInt(value), itemTitles);
		return parameterSelection;
	}

	/**
	 * Every side is optional; an element with none of them yields bottom 1, right 1, top 0, left
	 * 0, passed in that order.
	 */
	private static GLFXParameter parseBoundingBox(final Element element) {
		String bottomValue = getTextByTag(element, PARAMETER_BOTTOM_VALUE);
		String rightValue = getTextByTag(element, PARAMETER_RIGHT_VALUE);
		String topValue = getTextByTag(element, PARAMETER_TOP_VALUE);
		String leftValue = getTextByTag(element, PARAMETER_LEFT_VALUE);

		if (bottomValue == null) {
			debugLogW("parseParameterType: BoundingBox no bottom", null);
			bottomValue = DEFAULT_BOTTOM_VALUE;
		}

		if (rightValue == null) {
			debugLogW("parseParameterType: BoundingBox no rightright", null);
			rightValue = DEFAULT_RIGHT_VALUE;
		}

		if (topValue == null) {
			debugLogW("parseParameterType: BoundingBox no top", null);
			topValue = DEFAULT_TOP_VALUE;
		}

		if (leftValue == null) {
			debugLogW("parseParameterType: BoundingBox no left", null);
			leftValue = DEFAULT_LEFT_VALUE;
		}
		return new GLFXParamBoundingBox(toFloat(bottomValue), toFloat(rightValue), toFloat(topValue), toFloat(leftValue));
	}

	/**
	 * Returns the text of the first matching descendant at any depth, or null if none exists.
	 * getTextContent joins the text of all descendants and does not trim it.
	 */
	private static String getTextByTag(Element element, String tagName) {
		NodeList nodeList = element.getElementsByTagName(tagName);
		if (nodeList == null) {
			String str = "tag:" + tagName + " not found in element:" + element.getNodeName();
			debugLogW(str, null);
			return null;
		}
		Node node = nodeList.item(0);
		if (node == null) {
			String str = "tag:" + tagName + " not found in element:" + element.getNodeName();
			debugLogW(str, null);
			return null;
		}
		return node.getTextContent();
	}

	/**
	 * Float.parseFloat ignores leading and trailing whitespace; null or malformed text returns 0
	 * after printing the stack trace.
	 */
	private static float toFloat(String float_str) {
		float ret = 0;

		if (float_str != null) {
			try {
				ret = Float.parseFloat(float_str);
			} catch (NumberFormatException ecp) {
				ecp.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Null or malformed text returns 0; for example, "12" gives 12 while "12.0" gives 0.
	 */
	private static int toInt(String int_str) {
		int ret = 0;

		if (int_str != null) {
			try {
				ret = Integer.parseInt(int_str);
			} catch (NumberFormatException ecp) {
				ecp.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Null returns false; any other text goes through Boolean.parseBoolean.
	 */
	private static boolean toBoolean(String bool_str) {
		boolean ret = false;

		if (bool_str != null) {
			try {
				ret = Boolean.parseBoolean(bool_str);
			} catch (NumberFormatException ecp) {
				ecp.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Copies the asset in BUF_SIZE chunks. On failure both streams are closed and the partly
	 * written file is deleted, so loadForeignClass copies it again on the next attempt.
	 */
	private static boolean prepareDex(final Context context, final File jarfile) {
		BufferedInputStream bis = null;
		OutputStream dexWriter = null;
		try {
			// The jar always comes from this app's assets, whichever package the effect belongs
			// to.
			bis = new BufferedInputStream(context.getResources().getAssets().open(PLUGIN_DEX_NAME));
			dexWriter = new BufferedOutputStream(new FileOutputStream(jarfile));
			byte[] buf = new byte[BUF_SIZE];
			int len;
			// Copies until read returns -1 at end of stream, writing only the len bytes actually
			// read each time.
			while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
				dexWriter.write(buf, 0, len);
			}
			// Closing before returning true flushes the buffered writer, so the file is complete
			// when DexClassLoader opens it.
			dexWriter.close();
			bis.close();
			return true;
		} catch (IOException ioe) {
			if (dexWriter != null) {
				try {
					dexWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			jarfile.delete();
			return false;
		}
	}

	/**
	 * Stale when the copy's modification time is earlier than this app's last install or update
	 * time; for example, a jar written at time T followed by an update at T+1 is copied again. If
	 * the app's own package cannot be found, the copy counts as stale.
	 */
	private static boolean isDexStale(final Context context, final File jarfile) {
		try {
			long updated = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
			return jarfile.lastModified() < updated;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	/**
	 * The annotation covers the generic casts below; erasure means nothing here checks at runtime
	 * that the loaded class implements GLRenderHandlerFxInterface.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends GLRenderHandlerFxInterface> loadForeignClass(final Context context,
			final String packageName, final String foreignClassName, final boolean isSamePackage) {
		Class<? extends GLRenderHandlerFxInterface> foreignClass = null;
		if (isSamePackage) {
			ClassLoader effectClassLoader = null;
			try {
				// CONTEXT_INCLUDE_CODE makes the context's class loader able to load that
				// package's code, and CONTEXT_IGNORE_SECURITY allows this regardless of the usual
				// security restriction.
				Context effectContext = context.createPackageContext(packageName,
						Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
				effectClassLoader = effectContext.getClassLoader();
			} catch (PackageManager.NameNotFoundException e) {
				debugLogW("NameNotFoundException:", e);
			}

			if (effectClassLoader != null && foreignClassName != null) {
				try {
					// Passing true initializes the class now, running its static initializers.
					foreignClass = (Class<? extends GLRenderHandlerFxInterface>) Class.forName(foreignClassName, true,
							effectClassLoader);
				} catch (ClassNotFoundException e) {
					debugLogW("loadForeignClass: ClassNotFoundException: className:" + foreignClassName, null);
				}
			}
		} else {
			// getDir creates the private directory if it does not exist yet.
			File dir = context.getDir("dex", Context.MODE_PRIVATE);
			File jarfile = new File(dir, PLUGIN_DEX_NAME);
			// The plugin jar is copied out of this app's assets when no file exists yet or the
			// copy is older than the app's last update. When the copy fails
			// this throws instead of returning null, which propagates out of loadEffectListFromXML
			// and ends the whole load, not just this effect.
			if (!jarfile.exists() || isDexStale(context, jarfile)) {
				if (!prepareDex(context, jarfile))
					throw new MissingResourceException("Try to load " + foreignClassName + ", but cannot find "
							+ jarfile.getAbsolutePath() + "!", foreignClassName, foreignClassName);
			}
			// Optimized dex output goes to a separate private directory. Using this app's class
			// loader as parent means shared types such as GLRenderHandlerFxInterface resolve to
			// the same class object in both loaders.
			File dexOutputDir = context.getDir("outdex", Context.MODE_PRIVATE);
			ClassLoader effectClassLoader = new DexClassLoader(jarfile.getAbsolutePath(), dexOutputDir.getAbsolutePath(),
					null, context.getClassLoader());

			try {
				// loadClass does not run static initializers; any exception here leaves
				// foreignClass null instead of propagating.
				foreignClass = (Class<? extends GLRenderHandlerFxInterface>) effectClassLoader.loadClass(foreignClassName);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return foreignClass;
	}

	/**
	 * Prints a warning with an optional throwable only when DEBUG_LOGW is set; callers pass null
	 * when there is no exception.
	 */
	private static void debugLogW(final String Msg, final Throwable e) {
		if (DEBUG_LOGW) {
			Log.w(TAG, Msg, e);
		}
	}

	private static void debugLogD(final String Msg) {
		if (DEBUG_LOGD) {
			Log.d(TAG, Msg);
		}
	}
}
