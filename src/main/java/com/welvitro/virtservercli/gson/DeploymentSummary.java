/*
 * One deployment as its JSON gives it: its id, and the virt's id, title, running flag, tags, path,
 * port and auto start; Path and Port match capitalised JSON keys.
 */
package com.welvitro.virtservercli.gson;

import java.util.ArrayList;
import java.util.List;

public class DeploymentSummary {
    public String deploymentID;
    public VirtItem virtItem;

    public static class VirtItem {
        public String virtID;
        public String title;
        public boolean running;
        public List<TagsSummary> tags = new ArrayList<>();
        public VirtItemProperties virtItemProperties = new VirtItemProperties();
    }

    public static class VirtItemProperties {
        public String Path;
        public Integer Port;
        public Boolean autoStart;
    }
}
