/*
 * Loads Configuration.properties from this class's package on the classpath into a string map
 * once, at construction, and answers lookups from that map with trimmed values. If the resource is
 * missing or can't be read, the failure is caught and printed, and the map is left empty or partly
 * filled.
 */
package com.tortezo.sign.conf;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Clase que carga las propiedades de la applet
 */
public class Configuration {

    private Hashtable<String, String> htParam;

    public Configuration() {
        htParam = new Hashtable<String, String>();
        try {

            InputStream stream = Configuration.class
                    .getResourceAsStream("Configuration.properties");

            Properties props = new Properties();
            // Try-with-resources closes the stream after loading. A null stream makes load throw,
            // and the outer catch handles that.
            try (stream) {
                props.load(stream);
            }

            Enumeration<Object> e = props.keys();
            String clave = "";
            while (e.hasMoreElements()) {
                clave = (String) e.nextElement();
                htParam.put(clave, props.getProperty(clave));
            }
        } catch (Exception e) {
            System.out
                    .println("No se pueden leer parametros en Configuration.class");
        }
    }

    public String getParam(String clave) {
        if (htParam.containsKey(clave))
            return htParam.get(clave).trim();
        // An unknown key returns this explanatory text rather than null or an exception, so
        // getParam never returns null.
        return "No se encontro la clave: " + clave
                + " en la colecci\u00f3n de parametros";
    }

}
