/*
 * Forwards a parent update check to the static PcpService.update, which uses the service's stored
 * context.
 */
package com.calrelix.pcp.parent;

public class UpdateParent {
    public void checkAndUpdateParent(){
        PcpService.update();
    }
}
