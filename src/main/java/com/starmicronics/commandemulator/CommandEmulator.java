/*
 * Installs native libraries bundled as classpath resources into a directory under the user's home,
 * loads them when the class initializes, and wraps a native emulator handle around them. Each
 * constructor first checks that this setup succeeded, then creates the native instance from
 * in-memory configuration data or from a configuration file path. emulate passes input bytes to
 * the native instance and returns its output. dispose frees the handle once; a shutdown hook and
 * finalize both call it. main streams standard input through one emulator to standard output.
 */
package com.starmicronics.commandemulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
	This class gives a command emulation capability to your Java programs.
**/
public class CommandEmulator {
    
    /**
     * One of the two values the first constructor accepts for configDataType; its bytes are passed
     * unchanged to the native create.
     */
    public final static String TYPE_BINARY_CONFIGURATION_SET = "BinaryConfigurationSet";
    public final static String TYPE_XML_CONFIGURATION_SET = "XMLConfigurationSet";
    /**
     * XML configuration that main uses when no file path is given; the two plugin names it sets
     * also appear in the library list the static initializer installs into the plugin directory.
     */
    public final static String DEFAULT_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" +
                                                "<configuration>" +
                                                "  <CommandEmulator>" +
                                                "    <setting name=\"Source Emulator Plugin Path\" type=\"string\">StarLineModeSE</setting>" +
                                                "    <setting name=\"Target Converter Plugin Path\" type=\"string\">StarTSPTC</setting>" +
                                                "  </CommandEmulator>" +
                                                "  <StarLineModeSE>" +
                                                "    <Defaults>" +
                                                "      <setting name=\"Max Printable Width\" type=\"string\">72mm</setting>" +
                                                "    </Defaults>" +
                                                "  </StarLineModeSE>" +
                                                "  <StarTSPTC>" +
                                                "    <setting name=\"Model\" type=\"string\">TSP100</setting>" +
                                                "    <setting name=\"Paper Width\" type=\"string\">76mm</setting>" +
                                                "  </StarTSPTC>" +
                                                "</configuration>";
    
        // handle of the native counterpart
        private long                        m_commandEmulator = 0;
        
        // the shutdown hook that disposes this instance; dispose removes it
        private Thread                      m_shutdownHook = null;
        
        // class services availability
        private static boolean              s_classServicesReadied = false;
    
        // plugin path
        private static final String         s_pluginDirPath;
    
    /**
		Constructor A
	**/
    public CommandEmulator(
            String          configDataType,     //!< a string that specifies the configuration data type, which may be "BinaryConfigurationSet" or "XMLConfigurationSet"
            byte[]          configData         //!< the configuration data
    ) throws Exception {
        // The flag is false when the static initializer caught an exception while installing or
        // loading libraries, so construction stops before any native call.
        if (!s_classServicesReadied) {
            throw new Exception("The required native libraries  & class services are not available.");
        }
        else if (configDataType == null || configData == null) {
            // Both checks run before the hook is registered, so a rejected call leaves no shutdown
            // hook behind.
            throw new NullPointerException("The 'configDataType' and 'configData' parameters must not be null");
        }
        // The hook is registered before the native create. If the create throws, the handle stays
        // 0 and the hook's dispose does nothing. The hook keeps this instance reachable until
        // exit or dispose, so finalize does not free it earlier, and callers should call dispose
        // themselves.
        Runtime.getRuntime().addShutdownHook(m_shutdownHook = new Thread() {
            public void run() {
                dispose();
            }
        });
        // getBytes encodes with the platform default charset, so the native side receives raw
        // bytes for the type name and the plugin directory, not Java strings.
        m_commandEmulator = native_CommandEmulator_create(configDataType.getBytes(), configData, s_pluginDirPath.getBytes());
    }
    
    /**
		Constructor B
	**/
    public CommandEmulator(
            String                  filePath    //!< the path for a configuration data file
    ) throws Exception {
        if (!s_classServicesReadied) {
            throw new Exception("The required native libraries & class services are not available.");
        }
        else if (filePath == null) {
            throw new NullPointerException("The 'filePath' parameter must not be null");
        }
        // The hook is registered before the native create here too, for the reasons given in the
        // first constructor.
        Runtime.getRuntime().addShutdownHook(m_shutdownHook = new Thread() {
            public void run() {
                dispose();
            }
        });
        // Only the path bytes cross to native code; this constructor does not check that the file
        // exists or can be read.
        m_commandEmulator = native_CommandEmulator_create(filePath.getBytes(), s_pluginDirPath.getBytes());
    }
    
    /**
		executes emulator processing
	**/
    public byte[] emulate(
            byte[]                  data,           //!< the input data
            int                     dataLength      //!< the length of the input 'data'
    ) throws Exception {
        // A zero handle means dispose has already run or the native create never returned, so the
        // native emulate is never called with it.
        if (m_commandEmulator == 0) {
            throw new Exception("This instance has already been disposed");
        }
        else if (data == null) {
            throw new NullPointerException("The 'data' parameter must not be null");
        }
        else {
            // dataLength is passed through without a range check; main passes the byte count of
            // its last read, which can be less than data.length, and treats a null result as no
            // output.
            return native_CommandEmulator_emulate(m_commandEmulator, data, dataLength);
        }
    }
    
    /**
		destroys the instance
	**/
    public void dispose() {
        // The zero check means only the first call frees the handle; later calls from finalize,
        // the shutdown hook or user code do nothing.
        if (m_commandEmulator != 0) {
            native_CommandEmulator_destroy(m_commandEmulator);
            // Zeroing the handle right after the destroy makes emulate reject this instance from
            // then on.
            m_commandEmulator = 0;
            try {
                // Removing the hook drops the runtime's reference to this instance, so after
                // dispose it can be collected.
                Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
            } catch (IllegalStateException e) {
                // the hook itself is running: the JVM is shutting down
            }
        }
    }
    
        // dispose properly
        protected void finalize() throws Throwable {
            dispose();
            super.finalize();
        }

        // native access methods
        private static final native long native_CommandEmulator_create(byte[] filePath, byte[] pluginDirPath) throws java.lang.UnsatisfiedLinkError, java.lang.UnknownError, java.lang.Exception;
        /**
         * The two create overloads differ by argument count: two arguments for a configuration
         * file path, three for a type name plus configuration data.
         */
        private static final native long native_CommandEmulator_create(byte[] configDataType, byte[] configData, byte[] pluginDirPath) throws java.lang.UnsatisfiedLinkError, java.lang.UnknownError, java.lang.Exception;
        private static final native byte[] native_CommandEmulator_emulate(long handle, byte[] data, int dataLength) throws java.lang.UnknownError, java.lang.Exception;
        private static final native void native_CommandEmulator_destroy(long handle);
    
        // resource management services
        private static final boolean isInstalledResourceBinarySame(             //!< returns 'true' if the installed file is the same binary as the resource
                String          filePath,       //!< the file path for the target binary
                String          resourcePath    //!< the resource path for the target binary
        ) {
            // Returns true only when the installed file and the resource have the same bytes and
            // the same length. Any exception, such as a missing installed file or a null from
            // getResource for an absent resource, returns false, and the caller then reinstalls.
            InputStream         inInstalled = null;
            InputStream         inResource = null;
            try
            {
                inInstalled = new FileInputStream(new File(filePath));
                byte[]          bufInstalled = new byte[10240];
                inResource = CommandEmulator.class.getClassLoader().getResource(resourcePath).openStream();
                byte[]          bufResource = new byte[10240];
                {
                    int         nread;
                    while ((nread = inInstalled.read(bufInstalled)) > 0) {
                        int     totalread = 0;
                        while (nread > 0) {
                            int readlen;
                            // Each resource read asks for at most the bytes still unmatched in the
                            // current installed chunk, which keeps the two buffers aligned.
                            // Example: an installed read of 10240 and resource reads of 4096, 4096
                            // and 2048 compare installed offsets 0, 4096 and 8192 against resource
                            // offset 0 each time.
                            if ((readlen = inResource.read(bufResource, 0, nread)) <= 0) {
                                // The resource ended while installed bytes remained, so the
                                // installed file is longer.
                                return false;
                            }
                            else {
                                nread -= readlen;
                                for (int i = 0; i < readlen; i++) {
                                    if (bufInstalled[totalread + i] != bufResource[i]) {
                                        return false;
                                    }
                                }
                                totalread += readlen;
                            }
                        }
                    }
                }
                // The installed file is exhausted; any further resource byte means the resource is
                // longer.
                if (inResource.read(bufResource) > 0) {
                    return false;
                }
            }
            catch (Exception e) {
                return false;
            }
            finally {
                try {
                    if (inInstalled != null) {
                        inInstalled.close();
                    }
                }
                catch (Exception e2) {
                }
                try {
                    if (inResource != null) {
                        inResource.close();
                    }
                }
                catch (Exception e2) {
                }
            }
            // Reached only when every chunk matched and both streams ended together.
            return true;
        }
        
        private static final void installResource(
                String          filePath,       //!< the file path into which the resource binary will be installed
                String          resourcePath    //!< the resource path for the target binary
        ) throws Exception
        {
            InputStream         in = null;
            OutputStream        out = null;
            
            try
            {
                in = CommandEmulator.class.getClassLoader().getResource(resourcePath).openStream();
                File            file = new File(filePath);
                {
                    String      path;
                    if ((path = file.getParent()) != null) {
                        // Missing parent directories are created here, such as the directory under
                        // the user's home on the first run.
                        new File(path).mkdirs();
                    }
                }
                // The old copy is deleted before the new one is written, so a differing install is
                // replaced completely rather than overwritten in place.
                file.delete();
                file.createNewFile();
                out = new FileOutputStream(file);
                byte[]          buf = new byte[10240];
                {
                    int         nread;
                    // Copies in 10240-byte chunks until read returns -1 at the end of the
                    // resource.
                    while ((nread = in.read(buf)) > 0) {
                        out.write(buf, 0, nread);
                    }
                }
            }
            finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    
    // installs the native libraries
    static {
            
            // install the required native library/libraries
            try {
                    // resource own paths
                    String          dirPath = System.getProperty("user.home") + "/.commandemulator/";
                    
                    // resource file paths
                    String[]        resFilePaths;
                    {
                        // On Windows one extra library heads the list, so it is installed and
                        // loaded before all the others.
                        String      osName = System.getProperty("os.name");
                        
                        if (osName.indexOf("Windows") >= 0) {
                            resFilePaths = new String[] {
                                    // OS specific item
                                    "xerces-c_2_7",
                                
                                    // general (OS non-specific)
                                    "Configuration",
                                    "CommandEmulator",
                                    "TargetAction",
                                    "GenericAction",
                                    "StarLineModeSE",
                                    "StarTSPTC",
                                    "CropGAF",
                                    "MergeGAF",
                                    "WallMountGAF",
                                    "CmdSubPP",
                                    "AddImageGAF"
                            };
                        }
                        else {
                            resFilePaths = new String[] {
                                    // general (OS non-specific)
                                    "Configuration",
                                    "CommandEmulator",
                                    "TargetAction",
                                    "GenericAction",
                                    "StarLineModeSE",
                                    "StarTSPTC",
                                    "CropGAF",
                                    "MergeGAF",
                                    "WallMountGAF",
                                    "CmdSubPP",
                                    "AddImageGAF"
                            };
                        }
                    }
                    for (int i = 0; i < resFilePaths.length; i++) {
                        // mapLibraryName turns a base name into the platform's file name, so one
                        // list serves every OS, and the resource path uses that same file name.
                        String      nativeFileName = System.mapLibraryName(resFilePaths[i]);
                        
                        // Only a missing or differing copy is rewritten, so an up-to-date install
                        // is left untouched from run to run.
                        if (!isInstalledResourceBinarySame(dirPath + nativeFileName, "com/starmicronics/commandemulator/resources/" + nativeFileName)) {
                            installResource(dirPath + nativeFileName, "com/starmicronics/commandemulator/resources/" + nativeFileName);
                        }
                        
                        // Only on Windows are these libraries loaded here, in list order; on other
                        // systems this loop only installs them.
                        if (System.getProperty("os.name").indexOf("Windows") >= 0) {
                            Runtime.getRuntime().load(dirPath + nativeFileName);
                        }
                    }

                    // This library is installed and then loaded on every OS, after the loop above
                    // has finished with the others.
                    resFilePaths = new String[] {
                        "CommandEmulatorJ"
                    };
                    for (int i = 0; i < resFilePaths.length; i++) {
                        String      nativeFileName = System.mapLibraryName(resFilePaths[i]);
                        
                        if (!isInstalledResourceBinarySame(dirPath + nativeFileName, "com/starmicronics/commandemulator/resources/" + nativeFileName)) {
                            installResource(dirPath + nativeFileName, "com/starmicronics/commandemulator/resources/" + nativeFileName);
                        }
                        Runtime.getRuntime().load(dirPath + nativeFileName);
                    }
                
                // Reached only when no install or load step threw.
                s_classServicesReadied = true;
            }
            catch (Exception e) {
                // A caught Exception is printed and leaves the flag false, so the class still
                // loads but every constructor throws.
                e.printStackTrace();
                s_classServicesReadied = false;
            }
        
        // set the plugin path
        s_pluginDirPath = System.getProperty("user.home") + "/.commandemulator/";
    }

	/**
	 * With the single argument -version, prints the version line and exits. A single other
	 * argument is taken as a configuration file path; any other argument count uses
	 * DEFAULT_CONFIG.
	 */
	public static void main(String[] args) {
            if (args.length == 1 && args[0].equals("-version")) {
                System.out.println("CommandEmulator: version 20061106");
            }
            else {
                try {
                    CommandEmulator     emulator;
                    
                    if (args.length == 1) {
                        emulator = new CommandEmulator(args[0]);
                    }
                    else {
                        emulator = new CommandEmulator(
                                            TYPE_XML_CONFIGURATION_SET, 
                                            DEFAULT_CONFIG.getBytes()
                                        );
                    }
                    // The emulator is never disposed here; the shutdown hook that its constructor
                    // registered disposes it when the JVM exits.
                    byte[]          inputData = new byte[1024];
                    
                    int             inputDataSize;
                    // The buffer is reused on every pass, so emulate gets inputDataSize and
                    // ignores stale bytes left over from a longer earlier read.
                    while ((inputDataSize = System.in.read(inputData)) != -1) {
                        byte[]      output = emulator.emulate(inputData, inputDataSize);
                        
                        // A null result means this chunk produced no output, so nothing is
                        // written.
                        if (output == null) {
                            continue;
                        }
                        else {
                            System.out.write(output);
                        }
                    }
                }
                catch (Exception e) {
                    // Construction failures land here as well, including the exception thrown when
                    // the native libraries were not made available.
                    System.err.println("CommandEmulator: failure");
                    e.printStackTrace();
                }
            }
	}
}
