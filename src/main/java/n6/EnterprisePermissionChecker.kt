/*
 * Answers three feature checks by looking up a named flag in the application's base permission.
 * Each check returns false when the context passed is not the MainApplication instance itself, so
 * callers must pass the application context. A check also returns false when the lookup yields
 * null.
 */
package n6

import android.content.Context
import com.pelrofen.camcard.enterprise.MainApplication

object EnterprisePermissionChecker {
    fun isAddTask(context: Context): Boolean {
        if (context is MainApplication) {
            return context.getBasePermission()?.getPermission("enable_tasks") ?: false
        }
        return false
    }

    fun isAddRecord(context: Context): Boolean {
        if (context is MainApplication) {
            return context.getBasePermission()?.getPermission("enable_biz_activity") ?: false
        }
        return false
    }

     fun isAddContact(context: Context): Boolean {
        if (context is MainApplication) {
            return context.getBasePermission()?.getPermission("add_contacts") ?: false
        }
        return false
    }
}
