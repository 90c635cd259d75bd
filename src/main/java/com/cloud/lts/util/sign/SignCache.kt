/*
 * Caches derived signing keys for one day at a time. It keeps an in-memory map that mirrors a
 * stored preference file named after that day, read and written through SharedPreUtils. A separate
 * file, ltsSignCache, records which day is cached; when the day changes, the old day's file is
 * deleted and the new day's map is loaded. getValue looks entries up by the hash code of a
 * SignCacheKey, and on a miss calls SignUtil.buildDerivationKey, then stores the result in memory
 * and on disk. The shared instance is built lazily under a lock.
 */
package com.cloud.lts.util.sign

import com.cloud.lts.datainit.DataManager
import com.cloud.lts.util.JsonHelper
import com.cloud.lts.util.SharedPreUtils
import com.cloud.lts.util.log.CommonLog

class SignCache {
    /**
     * Day whose file backs cacheMap; each lookup compares it with DataManager's current day to
     * decide whether to reload.
     */
    private var currentLastDay: String
    /**
     * Copy of the day file's entries; on a day change it is replaced by a new map, not cleared in
     * place.
     */
    private var cacheMap: HashMap<String, String>
    /**
     * The ltsSignCache file holds only the LastDayString entry, never derived keys.
     */
    private val spName = "ltsSignCache"

    /**
     * initLastDay must run first, because initCacheMap reads the file named by currentLastDay.
     */
    init {
        currentLastDay = initLastDay()
        cacheMap = initCacheMap()
    }

    companion object {
        const val TAG = "SignCache"
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SignCache() }
    }

    fun getValue(signCacheKey: SignCacheKey): String? {
        try {
            val currentMap = getCurrentMap()
            // Entries are keyed by the decimal text of hashCode, so matches depend on how
            // SignCacheKey defines hashCode.
            val key = signCacheKey.hashCode().toString()
            var value = currentMap[key]
            //尝试获取缓存，如果存在直接返回
            if (value != null && value.isNotEmpty()) {
                return value
            }
            //如果不存在，现计算dk,存入缓存便于复用
            CommonLog.debug(TAG, "build a new derivation key " + signCacheKey.time)
            value = SignUtil.buildDerivationKey(signCacheKey.accessKey, signCacheKey.secretKey, signCacheKey.credentialScope)
            // Writes to the map and to its stored copy share the instance lock that getCurrentMap
            // takes when it swaps maps.
            synchronized(this) {
                currentMap[key] = value
                saveSharedPreMap(currentLastDay, key, value)
            }
            return value
        } catch (e: Exception) {
            // Any failure, including a ClientException from buildDerivationKey, ends in null,
            // which SignUtil.sign turns into a ClientException.
            CommonLog.debug(TAG, JsonHelper.toJson(signCacheKey) + ", " + e.message)
            return null
        }

    }

    /**
     * Same day: returns the live map. After midnight: initLastDay deletes the previous day's file
     * and records today, and initCacheMap loads today's file, which is usually empty.
     */
    private fun getCurrentMap(): HashMap<String, String> {
        if (DataManager.singleInstance.currentDay() == currentLastDay) {
            return cacheMap
        }
        synchronized(this) {
            this.currentLastDay = initLastDay()
            this.cacheMap = initCacheMap()
        }
        return cacheMap
    }

    /**
     * Always returns today, so currentLastDay matches currentDay when this runs. On first use it
     * only records today. When the recorded day differs, it deletes that day's file before
     * recording today.
     */
    private fun initLastDay(): String {
        val lastDay = getSharedPreValue(spName, "LastDayString")
        val today = DataManager.singleInstance.currentDay()
        //如果今天和上一次缓存的时间不一致，就把上一次的缓存清理掉，新建今天的缓存
        return if (!lastDay.isNullOrEmpty()) {
            if (lastDay != today) {
                delSharedPreMap(lastDay)
                saveSharedPreMap(spName, "LastDayString", today)
            }
            today
        } else {
            saveSharedPreMap(spName, "LastDayString", today)
            today
        }
    }

    private fun initCacheMap(): HashMap<String, String> {
        return getSharedPreMap(currentLastDay)
    }

    /**
     * The result is a fresh HashMap, so edits to it reach the store only through saveSharedPreMap.
     * With no context it returns an empty map and the cache starts empty.
     */
    private fun getSharedPreMap(name: String): HashMap<String, String> {
        val context = DataManager.singleInstance.globalInfo.globalContext
        return if (context != null) {
            @Suppress("UNCHECKED_CAST")
            HashMap(SharedPreUtils.getAll(context, name) as Map<String, String>)
        } else {
            HashMap()
        }
    }

    /**
     * Returns null both when the file is empty and when the key is absent, so callers cannot tell
     * these apart.
     */
    private fun getSharedPreValue(name: String, key: String): String? {
        val cacheMap = getSharedPreMap(name)
        if (cacheMap.isEmpty()) {
            return null
        }
        if (!cacheMap.containsKey(key)) {
            return null
        }
        return cacheMap[key]
    }

    /**
     * Always returns true; no caller checks the result.
     */
    private fun saveSharedPreMap(name: String, key: String, value: String): Boolean {
        SharedPreUtils.putString(DataManager.singleInstance.globalInfo.globalContext, name, key, value)
        return true
    }

    /**
     * The deletion result is ignored by initLastDay.
     */
    private fun delSharedPreMap(name: String): Boolean {
        return SharedPreUtils.deleteSpFile(DataManager.singleInstance.globalInfo.globalContext, name)
    }
}
