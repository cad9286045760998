/*
 * Maps a single dangerous permission to every permission of its group, so callers can check or
 * request the group together. A static map keyed by group name holds the arrays from
 * PermissionArrays, and queryPermissionGroupArray scans it for the array that contains the given
 * permission.
 */
package app.files;

import android.Manifest;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Set;

public class PermissionGroups {
    /**
     * Raw HashMap from group name to String array; values are cast back on lookup.
     */
    private static HashMap permissionGroups = new HashMap();
    static {
        permissionGroups.clear();
        permissionGroups.put("android.permission-group.CALENDAR",PermissionArrays.calendarPermissions);
        permissionGroups.put("android.permission-group.CONTACTS",PermissionArrays.contactsPermissions);
        permissionGroups.put("android.permission-group.LOCATION",PermissionArrays.locationPermissions);
        permissionGroups.put("android.permission-group.STORAGE",PermissionArrays.storagePermissions);
    }

    private abstract static class PermissionArrays {
        final static String[] calendarPermissions = new String[] {
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR
        };
        final static String[] contactsPermissions = new String[] {
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS
        };
        final static String[] locationPermissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        };
        final static String[] storagePermissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    public static  String[] queryPermissionGroupArray(String permission){
        if (permissionGroups != null && !permissionGroups.isEmpty()) {
            Set<String> keySet=permissionGroups.keySet();
            // HashMap order is unspecified, but no permission sits in two arrays, so the match
            // found is the same either way.
            for(String key : keySet){
                String[] permissionGroup = (String[])permissionGroups.get(key);
                for (String groupPermission : permissionGroup) {
                    if (TextUtils.equals(permission, groupPermission)) {
                        // Returns the stored array itself, not a copy; for example, READ_CONTACTS
                        // yields READ_CONTACTS, WRITE_CONTACTS and GET_ACCOUNTS.
                        return (String[])permissionGroups.get(key);
                    }
                }
            }
        }
        // Null means the permission belongs to no listed group, such as CAMERA.
        return null;
    }
}
