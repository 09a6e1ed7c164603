/*
 * Finds the local Firefox installation and profile folder on Windows, Linux and macOS, loads the
 * NSS native libraries from the installation, and discovers PKCS#11 card module libraries in the
 * profile folder. Control runs from initialize to initKeystores, which loads the libraries from
 * getMozillaFolder's result before resolving the profile with getSecModFolder, then walks the
 * name-to-file table built by getMozillaPKCS11Modules. getCardModules and getModule expose that
 * same table as MozillaPkcs11Module objects with cleaned names, ordered so names containing "dnie"
 * come first. Shared state is the pkcs11Managers list, which close() releases and sets to null,
 * plus JVM system properties written by getSecModFolder and configureMacNSS.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;

/**
 * Clase para la gestión de almacenes de claves de Firefox. Contienen adaptaciones para
 * facilitar el acceso al DNIe.
 */
public class MozillaKeyStoreManager {
    Logger logger;
    /**
     * Only read in getMozillaPKCS11Modules, in the debug message written when the OpenSC library
     * is found in the profile folder.
     */
    String PROVIDER_NAME;
    // Textos del diálogo de PIN que se muestra al usuario
    String titleDialog;
    /**
     * Together with titleDialog, handed to the PIN callback handler on the first attempt in
     * initialize; the retry there runs without any handler.
     */
    String textPinDialog;
    // Lista de los almacenes externos (tarjetas del DNI)
    List<MozillaPkcs11Manager> pkcs11Managers;

    /**
     * Holds one bracketed section of profiles.ini as parsed by readProfiles; getSecModFolder
     * matches on name and isProfileLocked probes absolutePath.
     */
    private static class FirefoxProfile {
        String name;
        /**
         * Must be read before the Path= line of the same section, because absolutePath is computed
         * the moment Path= is seen; if Path= comes first, the raw path is kept as absolute.
         */
        boolean isRelative;
        String path;
        String absolutePath; // Ruta del perfil resuelta respecto a la carpeta de perfiles si es relativa
        boolean isDefault;
    }
    /**
     * Pairs a display name with a native PKCS#11 library file; built by getCardModules and chosen
     * by name in getModule. It is an inner class, so each instance holds a reference to its
     * manager.
     */
    public class MozillaPkcs11Module {
        private String name;
        private File library;
        public MozillaPkcs11Module(final String name, final File library) {
            this.name = name;
            this.library = library;
        }
        public String getName() {
            return this.name;
        }
        public void setName(final String name) {
            this.name = name;
        }
        public File getLibrary() {
            return this.library;
        }
        public void setLibrary(final File library) {
            this.library = library;
        }
    }

    /**
     * initKeystores adds to this list without checking it for null, and close() replaces it with
     * null.
     */
    public MozillaKeyStoreManager() {
        this.pkcs11Managers = new ArrayList<MozillaPkcs11Manager>();
    }

    /**
     * Cerrar y liberar los almacenes del DNIe contenidos. */
    public void close() {
        // Closes each non-null manager, then drops the whole list; a second call sees null and
        // only logs.
        Logger.debug(MozillaKeyStoreManager.class, "close() - Close external keystores");
        if (this.pkcs11Managers != null) {
            for (final MozillaPkcs11Manager pkcs11 : this.pkcs11Managers) {
                if (pkcs11 != null) {
                    pkcs11.close();
                }
            }
            this.pkcs11Managers = null;
        }
        Logger.debug(MozillaKeyStoreManager.class, "close() - Closed");
    }

    /**
     * Inicializa los almacenes de claves. */
    public void initialize() {
        // Makes two attempts: first with a PIN dialog handler built from the title and text
        // fields, then, if that throws MozillaKeyStoreException, again with a null handler.
        // Library-loading and profile-folder failures reach here as that exception, so they
        // trigger the retry. Every checked failure is logged and swallowed, so callers get no
        // exception and must not assume the stores are ready.
        Logger.debug(MozillaKeyStoreManager.class, "initKeyStore() - Init the key stores");
        try {
            this.initKeystores(new CustomDialogCallbackHandler(this.titleDialog, this.textPinDialog), false);
        } catch (MozillaKeyStoreException ex) {
            Logger.warning(MozillaKeyStoreManager.class, "initKeyStore() - Error when try to initialize the KeyStore: " + ex);
            try {
                this.initKeystores(null, false);
            } catch (MozillaKeyStoreException ex2) {

                Logger.error(MozillaKeyStoreManager.class, "initKeyStore() - Error when try to initialize the KeyStore many times: " + ex2);
            } catch (MozillaNotFoundException ex3) {
                Logger.error(MozillaKeyStoreManager.class, "initKeyStore() - Error when try to initialize the KeyStore many times and not found Firefox: " + ex3);
            }
        } catch (MozillaNotFoundException ex4) {
            Logger.error(MozillaKeyStoreManager.class, "initKeyStore() - Error when try to initialize the KeyStore and not found Firefox: " + ex4);
        }
    }

    public String[] getAliasNamesList() {
        Logger.debug(MozillaKeyStoreManager.class, "getAliasNamesList() - Get the certificates list");
        return null;
    }

    /**
     * Obtiene el certificado haciendo uso del objeto KeyStoreManager configurado.
     *
     * Obtiene un certificado almacenado en el keystore haciendo uso de la clave alias.
     * @param alias Clave primaria con la que se almacenó el certificado.
     * @return Certificado en formato X.509 o <code>null</code> si no existe el alias indicado.
     */
    public X509Certificate getCertificate(final String alias) {
        Logger.debug(MozillaKeyStoreManager.class, "getCertificate() - Get the certificate of the alias: " + alias);
        return null;
    }

    /**
     * Obtiene la clave privada haciendo uso del objeto KeyStoreManager configurado.
     *
     * Obtiene la clave privada indicada por parámetro.
     * @param alias Clave primaria con la que se almacenó el certificado en el keystore.
     * @param pass Password de acceso a la clave que se desea recuperar.
     * @return Clave privada con formato <code>PrivateKey</code> o <code>null</code> si no
     *         existe el alias indicado o no se ha proporcionado contraseña.
     * @throws LoadingObjectException Cunado no se puede obtener la clave del almacen.
     */
    public PrivateKey getPrivateKey(final String alias, final String pass) throws LoadingObjectException {
        Logger.debug(MozillaKeyStoreManager.class, "getPrivateKey() - Get the private key of the alias: " + alias);
        return null;
    }

    public boolean isAliasFree(final String alias) {
        Logger.debug(MozillaKeyStoreManager.class, "isAliasFree() - Check if the alias is free: " + alias);
        return true;
    }

    /**
     * Inicializa los almacenes de certificados.
     *
     * @param callback Manejador para la solicitud del PIN.
     * @param nominal Indica si el acceso es nominal.
     */
    private void initKeystores(final CallbackHandler callback, final boolean nominal) throws MozillaKeyStoreException, MozillaNotFoundException {
        // Loading must happen first because the profile lookup below reuses the same folder
        // detection. Any Throwable from library loading, and MozillaNotFoundException from the
        // profile lookup, are rethrown as MozillaKeyStoreException, which is what makes initialize
        // retry.
        Logger.debug(MozillaKeyStoreManager.class, "initKeystores() - Loading Firefox profile folders");
        // DEBE ESTAR ANTES que la línea donde se coge la carpeta de perfiles de Firefox!
        try {
            loadMozillaLibraries(this.getMozillaFolder());
        } catch (Throwable e1) {
            Logger.error(MozillaKeyStoreManager.class, "initKeystores() - Cannot load NSS libraries: ", e1);
            e1.printStackTrace();
            throw new MozillaKeyStoreException("initKeystores() - Cannot load NSS libraries: " + e1, e1);
        }
        try {
            // The returned folder is discarded; this call only proves the profile folder can be
            // resolved and records it in a system property. getMozillaPKCS11Modules below resolves
            // it once more.
            this.getSecModFolder();
        } catch (MozillaNotFoundException e) {
            Logger.error(MozillaKeyStoreManager.class, "initKeystores() - Error on obtain Firefox Module directory: ", e);
            e.printStackTrace();
            throw new MozillaKeyStoreException("initKeystores() - Error on obtain Firefox Module directory: " + e, e);
        }
        // Buscamos en la localizacion de los modulos NSS los modulos PKCS#11 y obtenemos el KeyStore
        final Hashtable<String, File> hashModules = this.getMozillaPKCS11Modules();
        // Keys are module display labels; Hashtable iteration order is not defined, so managers
        // are added in no fixed order.
        final Iterator i = hashModules.keySet().iterator();
        while (i.hasNext()) {
            final String module = i.next().toString();
            final File pkcs11MozillaFile = hashModules.get(module);
            MozillaPkcs11Manager pkcs11Manager = null;
            try {
                this.pkcs11Managers.add(pkcs11Manager);
            } catch (Exception e) {
                Logger.error(MozillaKeyStoreManager.class, "initKeystores() - Error on getting KeyStore: ", e);
                e.printStackTrace();
            }
            Logger.debug(MozillaKeyStoreManager.class, "initKeystores()" + "- Se ha obtenido el KeyStore con los certificados del modulo PKCS#11: " + pkcs11MozillaFile.getAbsolutePath());
        }
    }

    /**
     * Obtiene el directorio de Mozilla Firefox correspondiente al sistema operativo.
     *
     * @return Directorio de Firefox o <code>null</code> si no se encuentra.
     * @throws MozillaNotFoundException Cuando no se puede obtener el directorio.
     */
    private File getMozillaFolder() throws MozillaNotFoundException {
        // Returns the per-OS Firefox folder, or null on Linux and Windows when no candidate
        // exists. Linux (and any unrecognised OS) uses ~/.mozilla/firefox/. Windows tries the
        // roaming profile root, then a portable folder. On macOS the NSS paths are configured
        // first and a folder under /Applications/Firefox.app is picked.
        File fxDir = null;
        Logger.debug(MozillaKeyStoreManager.class, "getMozillaFolder() - Get the Firefox directory");
        String systemPath;
        // Obtenemos carpeta de configuracion local
        final String osType = MozillaKeyStoreManager.getOSType();
        // "unknown" covers every OS that getOSType does not recognise, so such systems get the
        // Linux home-folder layout.
        if (osType.equals("linux") || osType.equals("unknown")) {
            // En Linux/Unix
            systemPath = System.getProperty("user.home") + File.separator + ".mozilla" + File.separator + "firefox" +File.separator;
            final File systemFile = new File(systemPath);
            if (systemFile.exists() && systemFile.isDirectory()) {
                fxDir = systemFile;
            }
        }
        else if (osType.equals("window")) {
            // En Windows instalados
            systemPath = System.getProperty("user.home") + File.separator + "AppData" +
                    File.separator + "Roaming" + File.separator + "Mozilla" +
                    File.separator + "Firefox" + File.separator;
            final File systemFile = new File(systemPath);
            if (systemFile.exists() && systemFile.isDirectory()) {
                fxDir = systemFile;
            }
            // Portable search, reached only when the roaming folder is missing: first a folder
            // named by a system property, then a folder beside the running code.
            if (fxDir == null) {
                // En Windows portables
                // Se comprueba si se ejecuta como WebStart conteniendo la ruta de Firefox
                String programPath = "";
                try {
                    programPath = System.getProperty("nexu.firefox.portable");
                } catch (final Exception e) {
                    Logger.error(MozillaKeyStoreManager.class, "getLastExistingMozillaFolder() - Error al tratar de recuperar la informacion sobre la propiedad nexu.firefox.portable: " + e);
                }
                // When the property names an existing directory, fxDir keeps it and programPath is
                // cleared to "", which skips the code-location check below. When the property
                // names a path that does not exist, fxDir holds that missing path and the check
                // below may replace it.
                if (programPath != null) {
                    fxDir = new File(programPath);
                    if (fxDir != null && fxDir.exists() && fxDir.isDirectory()) {
                        programPath = "";
                    }
                }
                // Se comprueba si se ejecuta como aplicacion
                if (programPath == null || !programPath.isEmpty()) {
                    URI path = null;
                    try {
                        // The location is the JAR or classes directory this class came from; for
                        // example, C:\app\tool.jar yields C:\app\FirefoxPortable\Data\profile on
                        // the next line.
                        path = MozillaKeyStoreManager.class.getProtectionDomain().getCodeSource().getLocation().toURI();
                    } catch (final URISyntaxException e2) {
                        Logger.error(MozillaKeyStoreManager.class, "getLastExistingMozillaFolder() - Error al tratar de recuperar el directorio de ejecucion de la aplicacion: " + e2);
                    }
                    final File mozFile = Paths.get(Paths.get(path).getParent().toString(), "FirefoxPortable", "Data", "profile").toFile();
                    if (mozFile.exists() && mozFile.isDirectory()) {
                        fxDir = mozFile;
                    }
                }
            }
        }
        else if (osType.equals("mac")) {
            // En Mac OS X
            final String lastFirefoxVersion = MozillaKeyStoreManager.searchLastFirefoxVersion("/Applications");
            URI path = null;
            if (!lastFirefoxVersion.isEmpty()) {
                // A non-empty prefix yields <prefix>/Applications/Firefox.app/Contents/Resources.
                path = URI.create("file://" + lastFirefoxVersion + "/Applications/" + "Firefox.app/Contents/Resources");
            } else {
                try {
                    path = MozillaKeyStoreManager.class.getProtectionDomain().getCodeSource().getLocation().toURI();
                } catch (final URISyntaxException e3) {
                    Logger.error(MozillaKeyStoreManager.class, "getLastExistingMozillaFolder() - Error al tratar de recuperar el directorio de ejecucion de la aplicacion: " + e3);
                }
                // For code at /opt/app/tool.jar this gives
                // /opt/app/MacOS/FirefoxPortable.app/Contents/Resources.
                path = Paths.get(path).getParent().resolve(Paths.get("MacOS", "FirefoxPortable.app", "Contents", "Resources")).toUri();
            }
            if (path != null) {
                try {
                    // Errors are logged and ignored, so the folder choice below runs whether or
                    // not the NSS paths were set.
                    this.configureMacNSS(Paths.get(path).toFile());
                } catch (final Throwable e4) {
                    Logger.error(MozillaKeyStoreManager.class, "getLastExistingMozillaFolder() - Error al configurar NSS: ", e4);
                }
            }
            else {
                Logger.error(MozillaKeyStoreManager.class, "getLastExistingMozillaFolder() - Firefox no ha podido ser detectado;");
            }
            // When libnss3.dylib is found as a classpath resource, nssFile stays null and the
            // Resources folder is chosen. Otherwise Frameworks is chosen only if it holds
            // libnss3.dylib.
            final URL mozResource = MozillaKeyStoreManager.class.getResource("/libnss3.dylib");
            final File mozFile = mozResource != null ? new File(mozResource.getPath()) : null;
            File nssFile = null;
            if (mozFile == null || !mozFile.exists()) {
                nssFile = new File("/Applications/Firefox.app/Contents/Frameworks", "libnss3.dylib");
            }
            if (nssFile != null && nssFile.exists()) {
                fxDir = new File("/Applications/Firefox.app/Contents/Frameworks");
            }
            else {
                fxDir = new File("/Applications/Firefox.app/Contents/Resources");
            }
            // fxDir is non-null here, so this runs only when the chosen folder does not exist. It
            // scans /Applications for a folder named firefox.app in any letter case.
            if (fxDir == null || !fxDir.exists()) {
                // Si no existe la ruta, buscamos si existe si insensibilidad de caso
                // Filtrar dentro de /Applications si existe 'Firefox.app'
                final File applicationsFile = new File("/Applications");
                final File[] applicationsDirList = applicationsFile.listFiles();
                for (final File file : applicationsDirList) {
                    if (file.isDirectory()) {
                        // Filtrar dentro de la subcarpeta 'Firefox.app'
                        if (file.getName().toLowerCase().equals("firefox.app")) {
                            // Filtrar dentro de la subcarpeta que contiene 'Resources'
                            final File contentFile = new File(file, "Contents");
                            // Si no es un directorio, continuamos con el siguiente
                            if (contentFile.isDirectory()) {
                                // fxDir takes each child of Contents in listing order and stops at
                                // the first that exists. The outer loop does not stop, so a later
                                // matching folder overwrites an earlier result.
                                for (final File fileTemp : contentFile.listFiles()) {
                                    if (fileTemp.getName().toLowerCase().equals("frameworks")) {
                                        fxDir = new File(fileTemp.getAbsolutePath());
                                    }
                                    else {
                                        fxDir = new File(fileTemp.getAbsolutePath());
                                    }
                                    if (fxDir.exists()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Callers may receive null; a null parent in new File(parent, name) resolves the name
        // against the working directory.
        return fxDir;
    }

    /**
     * Constructor del directorio requerido para la creaci&oacute;n del almac&eacute;n de claves.
     * Obtiene el directorio correspondiente al perfil de Firefox del usuario y verifica si tiene
     * el formato que soportamos habitualmente (firefox_abcdefghi123.default) o es definido por el
     * usuario (en versiones recientes de Firefox) y contiene el directorio de perfil en algun
     * caracter o caracteres del nombre.
     * @return Directorio con el perfil de Firefox del usuario.
     */
    private File getSecModFolder() throws MozillaNotFoundException {
        // On macOS the installation folder itself is used. Elsewhere the first profiles.ini
        // section named "default" (ignoring case) whose folder exists and is not locked wins;
        // failing that, a chain of file-name guesses is tried. A found folder's absolute path is
        // also published as the system property "MozillaKeyStoreManager".
        File secModFolder = null;
        Logger.debug(MozillaKeyStoreManager.class, "getSecModFolder() - Get the Firefox Module directory");
        // Si es un sistema operativo MacOs no usa perfiles
        if (getOSType().equals("mac")) {
            secModFolder = getMozillaFolder();
        } else {
            try {
                final File mozillaFolder = getMozillaFolder();
                // The fallback guesses below start from this file name; each hit returns the
                // file's parent folder, which is the Firefox folder itself.
                File appiniFile = new File(mozillaFolder, "application.ini");
                final File profilesFile = new File(mozillaFolder, "profiles.ini");
                if (profilesFile.exists()) {
                    // Se busca el perfil 'default' no bloqueado declarado en 'profiles.ini'
                    for (final FirefoxProfile profile : readProfiles(profilesFile)) {
                        // Only the Name= value is matched; the Default=1 flag that readProfiles
                        // records plays no part here.
                        if ("default".equalsIgnoreCase(profile.name)) {
                            final File profileDir = new File(profile.absolutePath);
                            // A profile held by a running Firefox is skipped, and the loop moves
                            // on to later sections that may also be named "default".
                            if (!isProfileLocked(profile)) {
                                if (profileDir.exists()) {
                                    secModFolder = profileDir;
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // Sin 'profiles.ini' se usa 'appreg'
                    appiniFile = new File(mozillaFolder, "appreg");
                }
                if (secModFolder == null || !secModFolder.exists()) {
                    secModFolder = getFirefoxProfileDirectory(appiniFile);
                    if (secModFolder != null && secModFolder.exists()) {
                        return secModFolder;
                    }
                    secModFolder = getFirefoxProfileDirectory(appiniFile);
                    if (secModFolder != null && secModFolder.exists()) {
                        return secModFolder;
                    }
                    // Puede ser que tenga la extension .default
                    appiniFile = new File(appiniFile + ".default");
                    secModFolder = getFirefoxProfileDirectory(appiniFile);
                    if (secModFolder != null && secModFolder.exists()) {
                        return secModFolder;
                    }
                    // Puede ser que tenga la extension .default-release
                    appiniFile = new File(appiniFile + "-release");
                    secModFolder = getFirefoxProfileDirectory(appiniFile);
                    if (secModFolder != null && secModFolder.exists()) {
                        return secModFolder;
                    }
                    // Puede ser que tenga un nombre que empiece como el buscado
                    final File firefoxFolder = new File(appiniFile.getParent());
                    final File[] firefoxDirlist = firefoxFolder.listFiles();
                    // If the folder cannot be listed, listFiles returns null, and the resulting
                    // exception is turned into MozillaNotFoundException by the catch below.
                    for (final File file : firefoxDirlist) {
                        if (file.isDirectory()) {
                            if (file.getName().toLowerCase().startsWith(appiniFile.getName().toLowerCase())) {
                                // A folder found by prefix is returned after the property is set,
                                // without the existence checks used by the earlier steps.
                                appiniFile = new File(appiniFile.getParent() + "/" + file.getName());
                                secModFolder = appiniFile;
                                break;
                            }
                        }
                    }
                } else {
                    // Reached only when profiles.ini supplied the folder. The message joins the
                    // home folder with the Firefox folder's name, not the profile path.
                    Logger.debug(MozillaKeyStoreManager.class, "getSecModFolder() - Nombre de la carpeta de Firefox actual: " + System.getProperty("user.home") + File.separator + mozillaFolder.getName());
                }
            } catch (final Exception e) {
                Logger.error(MozillaKeyStoreManager.class, "getSecModFolder() - Error obteniendo el directorio de Firefox para PKCS#11: ", e);
                throw new MozillaNotFoundException("getSecModFolder() - Error obteniendo el directorio de Firefox para PKCS#11: " + secModFolder);
            }
        }
        Logger.debug(MozillaKeyStoreManager.class, "getSecModFolder() - Directorio de Firefox para PKCS#11: " + secModFolder);
        if (secModFolder != null) {
            System.setProperty("MozillaKeyStoreManager", secModFolder.getAbsolutePath());
        }
        return secModFolder;
    }

    /**
     * Returns the parent folder of the given file when the file exists, otherwise null. The
     * guesses in getSecModFolder rely on this to map a marker file to its folder.
     */
    private File getFirefoxProfileDirectory(File appiniFile) throws IOException {
        final File appiniFile2 = new File(appiniFile.getAbsolutePath());
        if (appiniFile2 == null || !appiniFile2.exists()) {
            return null;
        }
        Logger.debug(MozillaKeyStoreManager.class, "getSecModFolder() - Encontrado unico perfil de Firefox");
        return appiniFile2.getParentFile();
    }

    /**
     * Line-based profiles.ini reader. Each line starting with "[" first resets the current
     * profile, then creates and appends a fresh one, and later keys fill that profile. Lines
     * before the first section are ignored. For "[Profile0]", "Name=default", "IsRelative=1",
     * "Path=Profiles/abc.default" next to /home/u/.mozilla/firefox/profiles.ini, absolutePath
     * becomes /home/u/.mozilla/firefox/Profiles/abc.default. A [General] section also yields an
     * entry with a null name.
     */
    private static FirefoxProfile[] readProfiles(final File file) throws IOException {
        final ArrayList<FirefoxProfile> profiles = new ArrayList<FirefoxProfile>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            FirefoxProfile profile = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("[")) {
                    profile = null;
                } else if (line.startsWith("Name=")) {
                    if (profile != null) {
                        // Name and Path values are not trimmed, so trailing spaces stay part of
                        // the value; IsRelative is trimmed before comparison.
                        profile.name = line.substring(5);
                    }
                } else if (line.startsWith("IsRelative=")) {
                    if (profile != null) {
                        profile.isRelative = "1".equals(line.substring(11).trim());
                    }
                } else if (line.startsWith("Path=")) {
                    if (profile != null) {
                        profile.path = line.substring(5);
                        profile.absolutePath = profile.isRelative ? file.getParent() + "/" + profile.path : profile.path;
                    }
                } else if (line.startsWith("Default=1") && profile != null) {
                    profile.isDefault = true;
                }
                // Paired with the reset above, so every section header, even one without keys,
                // adds an entry.
                if (line.startsWith("[") && profile == null) {
                    profile = new FirefoxProfile();
                    profiles.add(profile);
                }
            }
        } finally {
            // Close errors are ignored, while read errors propagate to getSecModFolder's catch.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException ex) {}
        }
        return profiles.toArray(new FirefoxProfile[0]);
    }

    /**
     * Looks for parent.lock, then .parentlock, inside the profile folder; with neither present,
     * the profile counts as free. Otherwise it probes whether another process holds a lock on the
     * file.
     */
    private static boolean isProfileLocked(final FirefoxProfile profile) {
        File lockFile = new File(profile.absolutePath + "/" + "parent.lock");
        if (!lockFile.exists()) {
            lockFile = new File(profile.absolutePath + "/" + ".parentlock");
            if (!lockFile.exists()) {
                return false;
            }
        }
        try {
            // Opening for writing fails with FileNotFoundException when the file cannot be opened
            // that way, and that case is reported as locked.
            final RandomAccessFile lockJavaFile = new RandomAccessFile(lockFile, "rw");
            final FileChannel channel = lockJavaFile.getChannel();
            try {
                // Requests an exclusive lock on the first byte; null means another program already
                // holds an overlapping lock. An IOException from the attempt falls through and
                // reports unlocked.
                final FileLock lock = channel.tryLock(0L, 1L, false);
                if (lock == null) {
                    return true;
                }
            } catch (final IOException ex2) {}
            finally {
                try {
                    // Closing the channel releases any lock just acquired, so the probe itself
                    // never leaves the profile locked.
                    channel.close();
                    lockJavaFile.close();
                } catch (final IOException ex3) {}
            }
        } catch (final FileNotFoundException ex4) {
            return true;
        }
        return false;
    }

    /**
     * Obtenci&oacute;n del nombre de la familia de librerias NSS correspondiente al sistema operativo.
     * @return Familia de librerias NSS.
     */
    private String getMozillaNSSLibraryName() {
        // Windows gets the DLL name, macOS the dylib, and Linux and unknown systems the .so name;
        // loadMozillaLibraries requires this file to exist.
        String libName = "softokn3.dll";
        if (getOSType().equals("mac")) {
            libName = "libsoftokn3.dylib";
        } else if (!getOSType().equals("window")) {
            libName = "libsoftokn3.so";
        }
        return libName;
    }

    /**
     * Requires the softokn3 library in the folder, else throws IllegalArgumentException, which
     * initKeystores turns into MozillaKeyStoreException. macOS first loads softokn3 directly.
     * Otherwise the nss3 library is tried, then softokn3. On Linux the second step looks for
     * "nss3.dll", so in practice libsoftokn3.so is what gets loaded there.
     */
    private void loadMozillaLibraries(final File folder) throws Throwable {
        final String libNameBase = getMozillaNSSLibraryName();
        final File mozFile = new File(folder, libNameBase);
        if (!mozFile.exists()) {
            throw new IllegalArgumentException("No se encuentra la libreria NSS");
        }
        boolean loaded = false;
        Throwable newEx = null;
        // loaded is still false here; the flag only matters for the steps below.
        if (!loaded && getOSType().equals("mac")) {
            try {
                System.load(mozFile.getCanonicalPath());
                loaded = true;
            } catch (final Throwable ex1) {
                Logger.error(MozillaKeyStoreManager.class, "loadMozillaLibraries() - Error cargando la libreria: " + ex1);
                ex1.printStackTrace();
                newEx = ex1;
            }
        }
        if (!loaded) {
            // Uses libnss3.dylib on macOS and nss3.dll on every other OS.
            final String path = folder.getAbsolutePath();
            try {
                File mozFile2 = null;
                if (getOSType().equals("mac")) {
                    mozFile2 = new File(path, "libnss3.dylib");
                } else {
                    mozFile2 = new File(path, "nss3.dll");
                }
                System.load(mozFile2.getCanonicalPath());
                loaded = true;
            } catch (final Throwable ex2) {
                newEx = ex2;
                Logger.warning(MozillaKeyStoreManager.class, "loadMozillaLibraries() - Error cargando la libreria: " + ex2);
                ex2.printStackTrace();
                if (!loaded) {
                    try {
                        System.load(mozFile.getCanonicalPath());
                        loaded = true;
                    } catch (final Throwable ex3) {
                        newEx = ex3;
                        Logger.warning(MozillaKeyStoreManager.class, "loadMozillaLibraries() - Error cargando la libreria: " + ex3);
                        ex3.printStackTrace();
                    }
                }
            }
        }
        // newEx holds the most recent failure, so the caller sees the error of the last load
        // attempted.
        if (!loaded) {
            throw newEx;
        }
    }

    /**
     * Descubrimiento de los m&oacute;dulos externos instalados para obtener sus librer&iacute;as nativas.
     * @return Hashmap con las librer&iacute;as nativas de cada M&oacute;dulo encontrado.
     */
    private Hashtable<String, File> getMozillaPKCS11Modules() {
        // Resolves the profile folder again; a failure is printed and leaves the folder null,
        // which skips the search but still allows the local OpenSC check at the end. For each
        // OS-specific candidate present in the folder, an entry is stored under a label.
        final Hashtable<String, File> fxModules = new Hashtable<String, File>();
        File secModFolder = null;
        try {
            secModFolder =  this.getSecModFolder();
        } catch (MozillaNotFoundException e) {
            e.printStackTrace();
        }
        // Buscar modulos Unmanaged
        List<String> libraries = new ArrayList<String>();
        final String osType = getOSType();
        // osType is never null, since getOSType returns one of four literals.
        if (secModFolder != null && osType != null) {
            if (osType.equals("linux") || osType.equals("unknown")) {
                libraries.add("opensc-pkcs11.so");
                libraries.add("libASEP11.so");
                libraries.add("libaetpkss.so");
                libraries.add("libbeidpkcs11.so");
                libraries.add("libcastle.so.1.0.0");
                libraries.add("libcastle_v2.so.1.0.0");
                libraries.add("libcastlefips2.so");
                libraries.add("libcmP11.so");
                libraries.add("libcryptoki.so");
                libraries.add("LibIDP11.so");
                libraries.add("libIDPKCS11.so");
                libraries.add("libdkck2pkcs11_v2.so");
                libraries.add("libdkck2pkcs11.so");
                libraries.add("libnetkey.so");
                // The list repeats libASEP11.so; the containsValue check below keeps a repeated
                // existing file from being stored twice.
                libraries.add("libASEP11.so");
                libraries.add("libnqPKI.so");
            } else if (osType.equals("window")) {
                libraries.add("opensc-pkcs11.dll");
                libraries.add("aetpkss1.dll");
                libraries.add("bit4ipki.dll");
                libraries.add("castle.dll");
                libraries.add("castle_v2.dll");
                libraries.add("dkck2p11.dll");
                libraries.add("idp11.dll");
                libraries.add("p11card.dll");
                libraries.add("pk2priv.dll");
                libraries.add("pk2priv_v2.dll");
                libraries.add("pk2priv_v3.dll");
                libraries.add("PKCS11.dll");
                libraries.add("RSAEP11.dll");
                libraries.add("siecap11.dll");
                libraries.add("pycas-lite.dll");
                libraries.add("vcp11.dll");
            } else if (osType.equals("mac")) {
                // Es posible ejecutar cualquier libreria PKCS#11
                libraries.add("opensc-pkcs11.so");
                libraries.add("libASEP11.dylib");
                libraries.add("libaetpkss.dylib");
                libraries.add("libbeidpkcs11.dylib");
                libraries.add("libcastle.1.0.0.dylib");
                libraries.add("libcastle_v2.1.0.0.dylib");
                libraries.add("libcastlefips2.dylib");
                libraries.add("libcmP11.dylib");
                libraries.add("libcryptoki.dylib");
                libraries.add("LibIDP11.dylib");
                libraries.add("libIDPKCS11.dylib");
                libraries.add("libdkck2pkcs11_v2.dylib");
                libraries.add("libdkck2pkcs11.dylib");
                libraries.add("libnetkey.dylib");
                libraries.add("libASEP11.dylib");
                libraries.add("libnqPKI.dylib");
            }
            for (final String library : libraries) {
                String name = null;
                final File mozillaModule = new File(secModFolder, library);
                if (mozillaModule.exists()) {
                    // Only the exact name opensc-pkcs11.so gets "OpenSC". That name is on the
                    // Linux and macOS lists, while Windows' opensc-pkcs11.dll gets the generic
                    // label.
                    if (library.equals("opensc-pkcs11.so")) {
                        Logger.debug(MozillaKeyStoreManager.class, "getMozillaPKCS11Modules() - Nombre encontrado: " + this.PROVIDER_NAME);
                        name = "OpenSC";
                    } else if (mozillaModule != null) {
                        name = "Almac\u00e9n de tarjetas externo";
                    }
                    else {
                        name = "OpenSC for DNIe";
                    }
                    // Skips files already stored, compared by path. Because keys are labels, a
                    // later existing library with the same generic label replaces the earlier
                    // entry.
                    if (!fxModules.containsValue(mozillaModule)) {
                        fxModules.put(name, mozillaModule);
                    }
                }
            }
        }
        else {
            Logger.warning(MozillaKeyStoreManager.class, "getMozillaPKCS11Modules() - El directorio donde buscar los modulos es nulo");
        }
        // Resolved against the working directory and checked on every OS, even when no profile
        // folder was found. It replaces any entry already stored under the same label.
        final File opensc = new File("./cfgs/opensc-pkcs11.so");
        if (opensc.exists()) {
            Logger.warning(MozillaKeyStoreManager.class, "getMozillaPKCS11Modules() - Se identifica una configuracion particular de OpenSC");
            fxModules.put("OpenSC for DNIe", opensc);
        }
        return fxModules;
    }

    /**
     * Returns an empty list when the profile folder is null or missing. Each table entry becomes a
     * module named through getValidName. Throws when getSecModFolder does.
     */
    public ArrayList<MozillaPkcs11Module> getCardModules() throws Exception {
        final ArrayList<MozillaPkcs11Module> modules = new ArrayList<MozillaPkcs11Module>();
        File secMod = this.getSecModFolder();
        if (secMod != null && !secMod.exists()) {
            secMod = this.getSecModFolder();
        }
        if (secMod != null && secMod.exists()) {
            final Hashtable<String, File> modulesHashtable = this.getMozillaPKCS11Modules();
            // Matches labels like "Card [Slot 1] (AB12)"; for those only the text in parentheses,
            // "AB12", is kept as the visible name.
            final Pattern serialPattern = Pattern.compile("^.+ \\[.+\\] \\([A-Z0-9]+\\)$");
            for (final String name : modulesHashtable.keySet()) {
                String visibleName;
                if (serialPattern.matcher(name).matches()) {
                    visibleName = name.substring(name.indexOf("(") + 1, name.indexOf(")"));
                } else {
                    visibleName = name;
                }
                modules.add(new MozillaPkcs11Module(this.getValidName(visibleName), modulesHashtable.get(name)));
            }
        }
        return modules;
    }

    /**
     * Sorts the card modules and returns the first whose name contains the given text
     * (case-sensitive), or null if none does. alias is used only in the log message.
     */
    public MozillaPkcs11Module getModule(final String name, final String alias) throws Exception {
        MozillaPkcs11Module result = null;
        final ArrayList<MozillaPkcs11Module> modules = this.getCardModules();
        // Names containing "dnie" (ignoring case) come first, with the exact name "dnie" ahead of
        // other such names; the rest follow in case-insensitive alphabetical order. For example,
        // "OpenSC", "Foo DNIe" and "DNIe" sort as "DNIe", "Foo DNIe", "OpenSC".
        Collections.sort(modules, new Comparator<MozillaPkcs11Module>() {
            @Override
            public int compare(final MozillaPkcs11Module m1, final MozillaPkcs11Module m2) {
                if (!m1.getName().toLowerCase().contains("dnie") && m2.getName().toLowerCase().contains("dnie")) {
                    return 1;
                }
                if (m1.getName().toLowerCase().contains("dnie") && !m2.getName().toLowerCase().contains("dnie")) {
                    return -1;
                }
                if (m1.getName().toLowerCase().contains("dnie") && m2.getName().toLowerCase().contains("dnie")) {
                    if (m1.getName().toLowerCase().equals("dnie") && !m2.getName().toLowerCase().equals("dnie")) {
                        return -1;
                    }
                    if (!m1.getName().toLowerCase().equals("dnie") && m2.getName().toLowerCase().equals("dnie")) {
                        return 1;
                    }
                }
                return m1.getName().compareToIgnoreCase(m2.getName());
            }
        });
        for (final MozillaPkcs11Module module : modules) {
            if (module.getName().contains(name)) {
                result = module;
                Logger.debug(MozillaKeyStoreManager.class, "getModule() - Seleccionado el modulo " + alias);
                break;
            }
        }
        return result;
    }

    /**
     * Any name containing "opensc" (ignoring case) becomes "OpenSC", so the working-directory
     * entry also shows as "OpenSC". Otherwise the text after the first "=" is used, up to the next
     * "=", and trimmed: "library=foo" gives "foo" and "a=b=c" gives "b". A name without "=" is
     * only trimmed.
     */
    private String getValidName(final String name) {
        String result;
        if (name.toLowerCase().contains("opensc")) {
            result = "OpenSC";
        } else {
            final String[] parts = name.split("=");
            if (parts.length > 1) {
                result = parts[1].trim();
            } else {
                result = name.trim();
            }
        }
        return result;
    }

    /**
     * Obtiene el tipo de S.O. a partir de la propiedad <code>os.name</code>.
     * @return <code>window</code>, <code>mac</code>, <code>linux</code> o <code>unknown</code>.
     */
    private static String getOSType() {
        // Prefix match on the lower-cased property; "Mac OS X" gives "mac", and a missing property
        // gives "" and then "unknown". Called on every branch decision rather than cached.
        final String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows")) {
            return "window";
        }
        if (osName.startsWith("mac")) {
            return "mac";
        }
        if (osName.startsWith("linux")) {
            return "linux";
        }
        return "unknown";
    }

    /**
     * Comprueba si entre las carpetas del directorio indicado se encuentra el valor buscado.
     * @param currentVersion Directorio en el que se busca y valor buscado.
     * @return <code>string</code> con el valor indicado si se encuentra o cadena vac&iacute;a en otro caso.
     */
    private static String searchLastFirefoxVersion(final String currentVersion) {
        // Returns the given folder when its listing check matches, otherwise an empty string; a
        // missing or non-folder path also yields an empty string.
        final File applicationsFile = new File(currentVersion);
        File[] applicationsDirList = null;
        if (applicationsFile.exists() && applicationsFile.isDirectory()) {
            applicationsDirList = applicationsFile.listFiles();
            if (Arrays.asList(applicationsDirList).contains(currentVersion)) {
                return currentVersion;
            }
        }
        return "";
    }

    /**
     * Configura la instalaci&oacute;n <i>portable</i> de Firefox en Mac para utilizarse como almac&eacute;n
     * de claves.
     * @param resources Ruta que contiene los recursos <i>portable</i> de Firefox en Mac.
     * @throws Throwable En caso de cualquier error.
     */
    private void configureMacNSS(final File resources) throws Throwable {
        // Records canonical paths for four NSS dylibs as nss3.* system properties; the files are
        // not checked for existence. It then adds the folder to java.library.path.
        // getMozillaFolder runs this on every macOS call, so the folder is appended again each
        // time.
        try {
            System.setProperty("nss3.lib", new File(resources, "libnss3.dylib").getCanonicalPath());
            System.setProperty("nss3.plds4.lib", new File(resources, "libplds4.dylib").getCanonicalPath());
            System.setProperty("nss3.plc4.lib", new File(resources, "libplc4.dylib").getCanonicalPath());
            System.setProperty("nss3.nspr4.lib", new File(resources, "libnspr4.dylib").getCanonicalPath());
            final String dyLibProp = "java.library.path";
            final String dylibPath = System.getProperty(dyLibProp);
            if (dylibPath == null || dylibPath.isEmpty()) {
                System.setProperty(dyLibProp, resources.getCanonicalPath());
            } else {
                System.setProperty(dyLibProp, dylibPath + File.pathSeparator + resources.getCanonicalPath());
            }
            // IMPORTANTE: Asi reseteamos la variable "sys_paths" para que se recargue con el parametro de antes
            final Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
            sysPathsField.setAccessible(true);
            sysPathsField.set(null, null);
        }
        catch (final Throwable e) {
            Logger.error(MozillaKeyStoreManager.class, "configureMacNSS() - Error al configurar la ruta de carga de las bibliotecas de carga nativa: ", e);
            e.printStackTrace();
            throw e;
        }
    }
}
