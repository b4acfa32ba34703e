/* Stand-in for cling (no registry serves it): the search target of every device. */
package org.fourthline.cling.model.message.header;

public class STAllHeader {
    public String getString() {
        return "ssdp:all";
    }
}
