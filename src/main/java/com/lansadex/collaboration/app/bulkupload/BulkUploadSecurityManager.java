/*
 * A security manager whose two permission checks return without throwing, so every check passes
 * once init installs it.
 */
package com.lansadex.collaboration.app.bulkupload;

import java.security.Permission;

public class BulkUploadSecurityManager extends SecurityManager
{
    @Override
    public void checkPermission(Permission perm, Object context) throws SecurityException 
    {
        //permit everything
    }
    
    @Override
    public void checkPermission(Permission perm) throws SecurityException 
    {
        //permit everything
    }
}
