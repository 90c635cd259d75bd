/*
 * Wraps the Room log database in one process-wide object whose dataDao and daoMap are filled by
 * initDatabase, so initDatabase must run before the insert, query or delete helpers. Inserts go
 * straight to dataDao. Queries and deletes look up a DAO in daoMap by DaoType name and pass it to
 * the caller's lambda. initDatabase and these three helpers each run while holding the object's
 * lock. Exceptions are sent to ErrorLog rather than thrown, and a failed query returns null.
 */
package com.cloud.lts.database

import android.content.Context
import com.cloud.lts.UserConfig
import com.cloud.lts.bean.Content
import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.log.ErrorLog
import java.sql.SQLException

object DatabaseUtil {
    private const val TAG = "DatabaseUtil"
    /**
     * Keyed by DaoType.name; values are typed Any, so queryByInfo and deleteByInfo cast them to
     * the caller's S without a check.
     */
    private lateinit var daoMap: HashMap<String, Any>

    lateinit var dataDao: UserLogDao

    /**
     * Becomes true only when initDatabase gets through without an exception; nothing here sets it
     * back to false.
     */
    var isInitDatabaseComplete = false

    /**
     * 初始化数据库
     * @param context 应用程序上下文信息
     *
     */
    fun initDatabase(context: Context) {
        try {
            // Taking the same lock as the data helpers means none of them can use dataDao or
            // daoMap while these are being assigned.
            synchronized(DatabaseUtil) {
                val db = LogDatabase.getInstance(context)
                dataDao = db.userLogDao
                daoMap = hashMapOf(
                    DaoType.LTS_DAO.name to dataDao
                )
                CommonLog.info(TAG, "initDatabase was Complete")
                isInitDatabaseComplete = true
            }
        } catch (iae: IllegalArgumentException) {
            // On any caught failure isInitDatabaseComplete keeps its previous value and dataDao
            // may stay unassigned.
            ErrorLog.openDBError(iae.message ?: "openDB Error")
        } catch (sqle: SQLException) {
            ErrorLog.createTableDBError(sqle.message ?: "create Table Error", sqle.errorCode)
        } catch (e: Exception) {
            ErrorLog.openDBError(e.message ?: "openDB Error")
        }
    }

    /**
     * 构建DatabaseBean数据
     *
     */
    fun buildDatabaseBean(label: String, content: String, userConfig: UserConfig): DatabaseBean {
        // The timestamp is taken when the bean is built, in epoch milliseconds, not when it is
        // inserted.
        val time = System.currentTimeMillis()
        return DatabaseBean(
            label, userConfig.projectId, userConfig.logGroupId, userConfig.logStreamId, Content(content), time
        )
    }

    /**
     * 向数据库表中插入数据，通过DaoType获取Dao对象
     * @param bean 需要插入的table表字段信息
     * @param type 需要获取的Dao对象类型
     *
     */
    @JvmOverloads
    fun insertByInfo(vararg bean: DatabaseBean, type: DaoType = DaoType.LTS_DAO) {
        CommonLog.debug(TAG, "Insert ${bean.size} records into database.")

        // Called before initDatabase, dataDao is unassigned and throws
        // UninitializedPropertyAccessException; the generic catch logs it and the records are not
        // stored.
        try {
            // Only LTS_DAO writes.
            when (type) {
                DaoType.LTS_DAO -> {
                    synchronized(DatabaseUtil) { dataDao.insertData(*bean) }
                }
            }
        } catch (iae: IllegalArgumentException) {
            ErrorLog.insertDBError(iae.message ?: "insert DB Error")
        } catch (sqle: SQLException) {
            ErrorLog.insertDBError(sqle.message ?: "insert DB Error", sqle.errorCode)
        } catch (e: Exception) {
            ErrorLog.insertDBError(e.message ?: "insert DB Error")
        }
    }

    /**
     * 通过DaoType获取对应的Dao对象，根据对应的方法进行数据查询
     * @param block 查询数据库的lambda表达式
     * @return 查询后的数据
     */
    @JvmOverloads
    fun <S, T> queryByInfo(block: (S) -> T, type: DaoType = DaoType.LTS_DAO): T? {
        try {
            synchronized(DatabaseUtil) {
                // The cast to S is erased at runtime, so a wrong S fails only where block uses the
                // value, as a ClassCastException that the generic catch logs.
                return block(daoMap[type.name] as S)
            }
        } catch (iae: IllegalArgumentException) {
            ErrorLog.selectDBError(iae.message ?: "select DB Error")
        } catch (sqle: SQLException) {
            ErrorLog.selectDBError(sqle.message ?: "select DB Error", sqle.errorCode)
        } catch (e: Exception) {
            ErrorLog.selectDBError(e.message ?: "select DB Error")
        }

        // Reached only after a caught exception; if T is itself nullable, a null result does not
        // tell failure from an empty answer.
        return null
    }

    /**
     * 删除对应条件的字段信息
     * @param block 删除数据库的lambda表达式
     * @param type 需要获取的Dao对象类型
     *
     */
    @JvmOverloads
    fun <S> deleteByInfo(block: (S) -> Unit, type: DaoType = DaoType.LTS_DAO) {
        try {
            synchronized(DatabaseUtil) {
                block(daoMap[type.name] as S)
            }
        } catch (iae: IllegalArgumentException) {
            ErrorLog.deleteDBError(iae.message ?: "delete DB Error")
        } catch (sqle: SQLException) {
            ErrorLog.deleteDBError(sqle.message ?: "delete DB Error", sqle.errorCode)
        } catch (e: Exception) {
            ErrorLog.deleteDBError(e.message ?: "delete DB Error")
        }
    }


}
