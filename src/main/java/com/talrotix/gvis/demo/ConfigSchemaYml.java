/*
 * Settings that Jackson maps from demo.yml; any field absent from the file keeps the default shown
 * here.
 */
package com.talrotix.gvis.demo;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Sets up references from the demo.yml for the demo application
 * 
 */
public class ConfigSchemaYml {

    @Valid
    public TalrotixConfig talrotixConnection;
    public String  attribColumn  = "porosity";
    public String  schema        = "DEMO3D";
    public String  table         = "basin_data";

    public static class TalrotixConfig {
        
        @NotNull
        public String  url;

        @NotNull
        public String  user;

        @NotNull
        public String  password;
    }
}
