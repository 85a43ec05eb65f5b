package com.fennotix.collections;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.fennotix.model.ModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The PersistentStack supports push, pop and isEmpty operations and automatically caches its items using the
 * {@link ModelUtils} caching mechanisms.
 * 
 */
public class PersistentStack<T> {
	private static final String TAG = PersistentStack.class.getName();
	/**
	 * The class does not implement Serializable; items persist as JSON under sharedPreferencesKey.
	 */
	public static final long serialVersionUID = 3105711054949987104L;
	protected final String sharedPreferencesKey;
	protected final Class<T> itemRuntimeClass;

	/**
	 * Creates a new PersistentStack with a new key that is saved in memory with caching.
	 */
	protected PersistentStack() {
		this(UUID.randomUUID().toString(), null);
	}

	/**
	 * Creates a new PersistentStack with a given key that is saved in memory with caching.
	 */
	protected PersistentStack(String stackKey, Class<T> itemClass) {
		// Every operation re-reads the cached list by this key, so two instances with the same key
		// share one list.
		this.sharedPreferencesKey = stackKey;
		this.itemRuntimeClass = itemClass;
		// Seeds an empty JSON list on first use, so later reads of this key find a list instead of
		// null.
		List<T> cachedJsonList = ModelUtils.getCachedJsonAsList(stackKey, itemClass);
		if (cachedJsonList == null) {
			List<T> items = new ArrayList<T>();
			ModelUtils.cacheObjectAsJson(stackKey, items);
		}
	}

	/**
	 * Constructs a PersistentStack with the given key.
	 */
	public static <T> PersistentStack<T> of(String stackKey, Class<T> itemClass) {
		Log.d(TAG, "Constructing new instance with key " + stackKey);
		PersistentStack<T> stack = null;
		try {
			// Any failure while reading or seeding the cache is logged and null is returned
			// instead of throwing.
			stack = new PersistentStack<T>(stackKey, itemClass);
		} catch (Throwable t) {
			Log.e(TAG, "Fail while creating PersistentStack: ", t);
		}
		return stack;
	}

	/**
	 * Checks to see whether the stack is empty.
	 */
	public boolean isEmpty() {
		List<T> cachedJsonList = ModelUtils.getCachedJsonAsList(sharedPreferencesKey, itemRuntimeClass);
		return (cachedJsonList == null || cachedJsonList.isEmpty());
	}

	/**
	 * Removes the last stored item from the stack and returns it.
	 * 
	 * @throws IllegalStateException
	 *             (runtime) if no items.
	 */
	public T pop() {
		// Removes the tail of the list, where push appends, so the item pushed last comes out
		// first (last in, first out).
		List<T> cachedJsonList = ModelUtils.getCachedJsonAsList(sharedPreferencesKey, itemRuntimeClass);
		if (cachedJsonList.isEmpty()) {
			throw new IllegalStateException("The stack is empty");
		}
		T item = cachedJsonList.remove(cachedJsonList.size() - 1);
		// Each pop and push writes the whole list back to the cache.
		ModelUtils.cacheObjectAsJson(sharedPreferencesKey, cachedJsonList);
		return item;
	}

	/**
	 * Appends an item to the end of the stored items.
	 * 
	 * @param item
	 *            item to push, must not be null.
	 */
	public void push(T item) {
		// Null items are rejected with IllegalArgumentException before anything is stored.
		Preconditions.checkArgument(item != null);
		List<T> cachedJsonList = ModelUtils.getCachedJsonAsList(sharedPreferencesKey, itemRuntimeClass);
		cachedJsonList.add(item);
		ModelUtils.cacheObjectAsJson(sharedPreferencesKey, cachedJsonList);
	}

}
