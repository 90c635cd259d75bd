package com.cloud.lts.util

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.cloud.lts.util.log.ErrorLog
import java.io.File

/**
 * 用于存储一些简单对象；如何键值对...
 *
 */
object SharedPreUtils {
    private const val TAG = "SharedPreToolsKit"

    /**
     * Builds the file name "openness_<type>_<packageName>"; type "cfg" in package "x.y" gives
     * "openness_cfg_x.y". Every read and write here goes through this name.
     */
    fun getSpName(context: Context, type: String): String {
        return "openness" + "_" + type + "_" + context.packageName
    }

    /**
     * 获得 SharedPreferences 对象
     * @param context 上下文
     * @return SharedPreferences 对象
     */
    private fun getSp(context: Context, spName: String): SharedPreferences {
        val spFileName = getSpName(context, spName)
        return context.getSharedPreferences(spFileName, Context.MODE_PRIVATE)
    }

    /**
     * 向 SharedPreferences 中写入一个字符串
     * @param context 上下文
     * @param key 键
     * @param value 值
     */
    fun putString(context: Context?, spName: String, key: String, value: String) {
        if (context == null || spName.isEmpty() || key.isEmpty()) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return
        }
        val editor = getSp(context, spName).edit()
        editor.putString(key, value)
        // apply() makes the value visible to later reads at once but writes to disk in the
        // background, so a crash right after can lose it.
        editor.apply()
    }

    /**
     * 向 SharedPreferences 中写入一个 int
     * @param context 上下文
     * @param key 键
     * @param value 值
     */
    fun putInt(
        context: Context?,
        spName: String,
        key: String?,
        value: Int
    ) {
        if (context == null || TextUtils.isEmpty(spName)
            || TextUtils.isEmpty(key)
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return
        }
        val editor = getSp(context, spName).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * 向 SharedPreferences 中写入一个 long
     * @param context 上下文
     * @param key 键
     * @param value 值
     */
    fun putLong(
        context: Context?,
        spName: String,
        key: String?,
        value: Long
    ) {
        if (context == null || TextUtils.isEmpty(spName)
            || TextUtils.isEmpty(key)
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return
        }
        val editor = getSp(context, spName).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * 向 SharedPreferences 中写入一个 boolean
     * @param context 上下文
     * @param key 键
     * @param value 值
     */
    fun putBoolean(
        context: Context?,
        spName: String,
        key: String?,
        value: Boolean
    ) {
        if (context == null || TextUtils.isEmpty(spName)
            || TextUtils.isEmpty(key)
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return
        }
        val editor = getSp(context, spName).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun isContainsKey(context: Context?, spName: String, key: String?): Boolean {
        if (context == null || TextUtils.isEmpty(spName)
            || TextUtils.isEmpty(key)
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return false
        }
        return getSp(context, spName).contains(key)
    }

    /**
     * 如果key 对应的值不存在，即写入新value
     * @param context 上下文
     */
    fun putBooleanContainsKey(
        context: Context?,
        spName: String,
        key: String?,
        value: Boolean
    ) {
        // Any value already under key blocks the write, even one of another type. The check and
        // the write are two separate steps, not one atomic step. On invalid input both calls log
        // an error.
        if (isContainsKey(context, spName, key)) {
            return
        }
        putBoolean(context, spName, key, value)
    }

    /**
     * 向 SharedPreferences 中写入多个数据
     * @param context 上下文
     * @param vararg objects 数据集合：key1, value1, key2, value2....
     */
    fun putInfos(
        context: Context?,
        spName: String,
        vararg objects: Any?
    ) {
        if (context == null || TextUtils.isEmpty(spName)) {
            ErrorLog.invalidError("context or spName", TAG)
            return
        }
        // An odd count is rejected, so editorPutValue can always read objects[i + 1].
        if (objects.isEmpty() || objects.size % 2 == 1) {
            ErrorLog.invalidError("objects", TAG)
            return
        }
        editorPutValue(objects, context, spName)
    }

    /**
     * 用于存储数据 仅支持 String int long boolean float
     * @param objects 待存储的数据
     * @param context 上下文
     * @param name sp名称
     */
    private fun editorPutValue(
        objects: Array<out Any?>,
        context: Context,
        name: String
    ) {
        // All pairs go into one editor and one apply(), so they are stored together.
        val editor = getSp(context, name).edit()
        var i = 0
        while (i < objects.size) {
            // A pair whose key is not a String is skipped. So is a value that is null or of an
            // unlisted type, such as Double. Neither stops the other pairs.
            if (objects[i] is String) {
                val key = objects[i] as String?
                val value = objects[i + 1]
                if (value is String) {
                    editor.putString(key, value)
                } else if (value is Int) {
                    editor.putInt(key, value)
                } else if (value is Long) {
                    editor.putLong(key, value)
                } else if (value is Boolean) {
                    editor.putBoolean(key, value)
                } else if (value is Float) {
                    editor.putFloat(key, value)
                }
            }
            i += 2
        }
        editor.apply()
    }

    /**
     *  从 SharePreferences 中获取数据
     */
    /**
     * 获取 SharedPreferences 中保存的 key-value 对
     */
    fun getAll(
        context: Context,
        spName: String
    ): Map<String, *> {
        // Unlike the other getters, this one has no input check. It returns whatever types were
        // stored.
        return getSp(context, spName).all
    }

    /**
     * 获取 SharePreferences 中保存的 String
     */
    fun getString(
        context: Context?,
        spName: String,
        key: String?,
        defValue: String
    ): String {
        if ((context == null || TextUtils.isEmpty(spName)
                || TextUtils.isEmpty(key))
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return defValue
        }
        // A stored null or a missing key both give defValue.
        return getSp(context, spName).getString(key, defValue) ?: defValue
    }

    /**
     * 获取 SharePreferences 中保存的 int
     */
    fun getInt(
        context: Context?,
        spName: String,
        key: String?,
        defValue: Int
    ): Int {
        if (context == null || TextUtils.isEmpty(spName)
            || TextUtils.isEmpty(key)
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return defValue
        }
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // rather than returning defValue.
        return getSp(context, spName).getInt(key, defValue)
    }

    /**
     * 获取 SharePreferences 中保存的 long
     */
    fun getLong(
        context: Context?,
        spName: String,
        key: String?,
        defValue: Long
    ): Long {
        if (context == null || TextUtils.isEmpty(spName)
            || TextUtils.isEmpty(key)
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return defValue
        }
        return getSp(context, spName).getLong(key, defValue)
    }

    /**
     * @param context 上下文
     * @param defValue 未取到值时的缺省值
     * @return Boolean
     * 获取SharePreferences中保存的 boolean
     */
    fun getBoolean(
        context: Context?,
        spName: String,
        key: String?,
        defValue: Boolean
    ): Boolean {
        if (context == null || TextUtils.isEmpty(spName)
            || TextUtils.isEmpty(key)
        ) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return defValue
        }
        return getSp(context, spName).getBoolean(key, defValue)
    }

    /**
     * 清空 SpName 所有数据或指定key的数据
     * @param context 上下文
     * @param spName 所操作的sp
     * @param keys 要清空的数据的key
     */
    fun clearData(
        context: Context?,
        spName: String,
        vararg keys: String?
    ) {
        if (context == null || TextUtils.isEmpty(spName)) {
            ErrorLog.invalidError("context or spName", TAG)
            return
        }
        val sp = getSp(context, spName)
        val editor = sp.edit()
        // 清空全部数据
        if (keys.isEmpty()) {
            editor.clear()
            editor.apply()
            return
        }
        var needApply = false
        // 清空 指定数据
        for (key in keys) {
            // Absent keys are skipped. apply() runs only if at least one key was removed.
            if (!sp.contains(key)) {
                continue
            }
            editor.remove(key)
            needApply = true
        }
        // 此时执行提交操作
        if (!needApply) {
            return
        }
        editor.apply()
    }

    /**
     * 获取 SpName 数据文件大小
     * @param context 上下文
     * @param spName 操作对象
     * @return SpName 数据文件大小
     */
    fun getSpFileSize(context: Context?, spName: String): Long {
        if (context == null || TextUtils.isEmpty(spName)) {
            ErrorLog.invalidError("context or spName", TAG)
            return -1
        }
        // The file is named as getSp names it. A file that does not exist gives 0, and invalid
        // input gives -1.
        return File(context.filesDir, "../shared_prefs/${getSpName(context, spName)}.xml").length()
    }

    /**
     * 删除 指定 SpName 数据文件
     * @param context 上下文
     * @param spName 操作对象
     */
    fun deleteSpFile(context: Context?, spName: String): Boolean {
        if (context == null || TextUtils.isEmpty(spName)) {
            ErrorLog.invalidError("context or spName or key", TAG)
            return false
        }
        // Deletes the file that getSp writes, named by getSpName. Needs API level 24 or later.
        return context.deleteSharedPreferences(getSpName(context, spName))
    }
}
