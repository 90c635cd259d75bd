/*
 * Defines the Room database of DatabaseBean rows and hands out one shared instance per process
 * through getInstance. On the first call, database files under an older name are renamed to the
 * current name, then Room builds "lts_logs.db" with main-thread queries allowed and, from API 16
 * on, TRUNCATE journaling. Later calls return the cached instance, and @Synchronized stops two
 * threads from building it twice.
 */
package com.cloud.lts.database

import android.content.Context
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import androidx.room.Database
import androidx.room.Room.databaseBuilder
import androidx.room.RoomDatabase
import androidx.room.RoomDatabase.JournalMode
import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.util.log.CommonLog

/**
 * 本地日志数据库，通过userLogDao操作日志表
 */
@Database(entities = [DatabaseBean::class], version = 2, exportSchema = false)
abstract class LogDatabase : RoomDatabase() {
    /**
     * 获取对应的Dao对象
     */
    abstract val userLogDao: UserLogDao

    companion object {
        private const val TAG = "LogDatabase"
        private const val DATABASE_NAME = "lts_logs.db"

        /**
         * The one database of the process, built by the first getInstance call.
         */
        private var database: LogDatabase? = null

        /**
         * 创建数据库，创建前先迁移旧名称的数据库文件; later calls return the same database.
         */
        @Synchronized
        fun getInstance(context: Context): LogDatabase {
            val instance = database ?: run {
                // Runs before the builder so that Room finds any renamed file already under
                // DATABASE_NAME.
                checkUpdateDataBaseName(context)

                val builder = databaseBuilder(context, LogDatabase::class.java, DATABASE_NAME)
                    .allowMainThreadQueries()
                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                    // TRUNCATE keeps a rollback journal and truncates it to zero length at commit,
                    // instead of Room's automatic choice.
                    builder.setJournalMode(JournalMode.TRUNCATE)
                }
                builder.build()
            }
            database = instance
            return instance
        }

        /**
         * 旧版数据库文件重命名到统一路径
         */
        private fun renameDatabase(context: Context, name: String) {
            try {
                val oldFilePath = context.getDatabasePath(name)
                // A companion name ending in "-wal" splits into two parts and maps to
                // "lts_logs.db-wal", and a name without "-" maps to "lts_logs.db"; with more
                // hyphens only the second part is kept.
                val newDirPath = name.split("-")
                val newFilePath = context.getDatabasePath(
                    if (newDirPath.size > 1) "$DATABASE_NAME-${newDirPath[1]}"
                    else DATABASE_NAME
                )
                if (oldFilePath.exists()) {
                    oldFilePath.renameTo(newFilePath)
                }
            } catch (e: Exception) {
                CommonLog.warning(TAG, "rename database fail: ${e.message}")
            }
        }

        internal fun checkUpdateDataBaseName(context: Context) {
            // 检查数据库名称是否需要更新
            val databaseList = context.databaseList()
            for (name in databaseList) {
                // databaseList also lists the journal and WAL companion files, so each matching
                // file is renamed in its own pass.
                if (name.contains("huawei_user_log.db")) {
                    renameDatabase(context, name)
                }
            }
        }
    }
}
