/*
 * Wraps named SharedPreferences files, caching one Variables object per name. Typed getters and
 * setters reject a null or empty key by logging it and returning a default, null or false. Static
 * helpers save assets as strings in the assets store, keyed by clientId, and rebuild them with
 * Asset.fromString. Single-key writes use apply from Gingerbread on, which writes to disk
 * asynchronously, and commit on earlier versions.
 */
package com.jalvonix.cloudcam.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.jalvonix.cloudcam.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Variables
{
	/**
	 * These are file names for getSharedPreferences; UserBackupAgent backs up the identification
	 * file by this name.
	 */
	public static String IDENTIFICATION_STORE = "identification_prod";
	public static String PREFERENCES_STORE = "preferences_prod";
	public static String ASSETS_STORE = "assets_prod";

	/**
	 * One wrapper per store name, shared by every caller.
	 */
	private static ConcurrentHashMap<String, Variables> instances = new ConcurrentHashMap<String, Variables>();
	/**
	 * Suffix for generated asset ids, increased each time saveAsset has to make an id.
	 */
	private static int counter = 0;

	private SharedPreferences store;
	private Context context;


	/**
	 * The cached wrapper keeps the context from the first call for that name; later contexts are
	 * ignored.
	 */
	public static Variables getInstance(Context context, String name)
	{
		Variables variables;
		if(instances.containsKey(name))
		{
			variables = instances.get(name);
		}
		else
		{
			variables = new Variables(context, name);
			instances.put(name, variables);
		}
		return variables;
	}

	public static boolean getSynced (Context context)
	{
		return getInstance(context, Variables.PREFERENCES_STORE).getValue("SYNCED", false);
	}

	public static void setSynced (Context context, boolean value)
	{
		getInstance(context, Variables.PREFERENCES_STORE).setValue("SYNCED", value);
	}

	/**
	 * Parses every non-empty string entry in the assets store and drops entries that fail to
	 * parse. A parsed record is kept only if it is marked deleted or its file exists. The order
	 * follows the preferences map and is not defined.
	 */
	public static List<Asset> getAssets(Context context)
	{
		ArrayList<Asset> assetsList = new ArrayList<>();
		Variables variables = getInstance(context, Variables.ASSETS_STORE);

		Map<String,?> keys = variables.store.getAll();

		for(Map.Entry<String,?> entry : keys.entrySet())
		{
			if(entry.getKey() != null && !"".equals(entry.getKey()))
			{
				if(entry.getValue() instanceof String)
				{
					Asset asset = new Asset();
					Boolean success = asset.fromString(context, (String) entry.getValue());
					if(success)
					{
						File file = asset.getFile();
						// Deleted records pass whether or not their file exists.
						if(asset.deleted || (file != null && file.exists()))
						{
							assetsList.add(asset);
						}
					}
				}
			}
		}

		// The list is a synchronized wrapper; iterating it still requires the caller to lock on
		// it.
		return Collections.synchronizedList(assetsList);
	}

	public Variables(Context context, String name)
	{
		this.context = context;
		this.store = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Always uses commit, so the clear is written before returning, unlike the setters.
	 */
	public synchronized void removeAllValues()
	{
		SharedPreferences.Editor editor = store.edit();
		if (editor != null)
		{
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * Returns true once the edit is made; with apply the disk write may finish later.
	 */
	public synchronized boolean setValue(String key, String value)
	{
		boolean result = false;
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.setValue failed key==null value:" + value);
		}
		else
		{
			SharedPreferences.Editor editor = store.edit();
			if (editor != null)
			{
				editor.putString(key, value);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					editor.apply();
				}
				else
				{
					editor.commit();
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns null, not defaultValue, when the key is null or empty.
	 */
	public synchronized String getValue(String key, String defaultValue)
	{

		String result = null;
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.getValue failed key==null");
		}
		else
		{
			result = store.getString(key, defaultValue);
		}
		return result;
	}

	public synchronized boolean setValue(String key, int value)
	{
		boolean result = false;
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.setValue failed key==null value:" + value);
		}
		else
		{
			SharedPreferences.Editor editor = store.edit();
			if (editor != null)
			{
				editor.putInt(key, value);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					editor.apply();
				}
				else
				{
					editor.commit();
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * defaultValue doubles as the result, so an invalid key returns the given default.
	 */
	public synchronized int getValue(String key, int defaultValue)
	{
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.getValue failed key==null");
		}
		else
		{
			defaultValue = store.getInt(key, defaultValue);
		}
		return defaultValue;
	}

	public synchronized boolean setValue(String key, long value)
	{
		boolean result = false;
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.setValue failed key==null value:" + value);
		}
		else
		{
			SharedPreferences.Editor editor = store.edit();
			if (editor != null)
			{
				editor.putLong(key, value);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					editor.apply();
				}
				else
				{
					editor.commit();
				}
				result = true;
			}
		}
		return result;
	}

	public synchronized long getValue(String key, long defaultValue)
	{
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.getValue failed key==null");
		}
		else
		{
			defaultValue = store.getLong(key, defaultValue);
		}
		return defaultValue;
	}

	public synchronized boolean setValue(String key, boolean value)
	{
		boolean result = false;
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.setValue failed key==null value:" + value);
		}
		else
		{
			SharedPreferences.Editor editor = store.edit();
			if (editor != null)
			{
				editor.putBoolean(key, value);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					editor.apply();
				}
				else
				{
					editor.commit();
				}
				result = true;
			}
		}
		return result;
	}

	public synchronized boolean getValue(String key, boolean defaultValue)
	{
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.getValue failed key==null");
		}
		else
		{
			defaultValue = store.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Uses the same key rule as the setters; removing a key that is absent still returns true.
	 */
	public synchronized boolean removeValue(String key)
	{
		boolean result = false;
		if (key == null || "".equals(key))
		{
			Trace.warn("Variables.removeValue failed key==null");
		}
		else
		{
			SharedPreferences.Editor editor = store.edit();
			if (editor != null)
			{
				editor.remove(key);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					editor.apply();
				}
				else
				{
					editor.commit();
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns null when clientId has no stored record or the record fails to parse.
	 */
	public static Asset getAsset(Context context, String clientId)
	{
		Variables assetVariables = getInstance(context, Variables.ASSETS_STORE);
		Asset asset = new Asset();

		String value = assetVariables.getValue(clientId, null);
		if(value == null)
		{
			asset = null;
		}
		else if (!asset.fromString(context, value))
		{
			asset = null;
		}

		return asset;
	}

	/**
	 * When clientId is null, assigns the current ms time, an underscore and the counter, e.g.
	 * 1500000000000_3, and writes that id back into the asset. It then stores asset.toString()
	 * under the id and always returns true.
	 */
	public static boolean saveAsset(Context context, Asset asset)
	{
		boolean saved = false;
		Variables assetVariables = getInstance(context, Variables.ASSETS_STORE);
		Date date = new Date();

		if(asset.clientId == null)
		{
			counter ++;
			asset.clientId = date.getTime() + "_" + counter;
		}
		assetVariables.setValue(asset.clientId, asset.toString());

		saved = true;

		return saved;
	}

	/**
	 * Removes the record under clientId, then also removes every other record whose parsed
	 * clientId or clientPath matches, which catches duplicates stored under other keys. Always
	 * returns true.
	 */
	public static boolean deleteAsset(Context context, Asset asset)
	{
		boolean deleted = false;
		Variables variables = getInstance(context, Variables.ASSETS_STORE);
		variables.removeValue(asset.clientId);

		// Read after the first removal; apply updates the in-memory map at once, so the record
		// just removed is not scanned.
		Map<String,?> keys = variables.store.getAll();

		for(Map.Entry<String,?> entry : keys.entrySet())
		{
			if(entry.getKey() != null && !"".equals(entry.getKey()))
			{
				if(entry.getValue() instanceof String)
				{
					Asset otherAsset = new Asset();
					Boolean success = otherAsset.fromString(context, (String) entry.getValue());

					if(success)
					{
						if((otherAsset.clientId != null && otherAsset.clientId.equals(asset.clientId))
								|| (otherAsset.clientPath != null && otherAsset.clientPath.equals(asset.clientPath)))
						{
							variables.removeValue(entry.getKey());
						}
					}
				}
			}
		}

		deleted = true;

		return deleted;
	}

	/**
	 * Returns "" for no elements, otherwise the items with delimiter between them and none at the
	 * ends: a, b, c with "," gives "a,b,c".
	 */
	public static String join(Iterable<? extends CharSequence> s, String delimiter)
	{
		Iterator<? extends CharSequence> iter = s.iterator();
		if (!iter.hasNext()) return "";
		StringBuilder buffer = new StringBuilder(iter.next());
		while (iter.hasNext()) buffer.append(delimiter).append(iter.next());
		return buffer.toString();
	}
}
