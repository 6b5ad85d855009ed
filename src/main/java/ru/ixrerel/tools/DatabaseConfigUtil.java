/*
 * Command-line entry point that writes an ORMLite configuration file, ormlite_config.txt, for the
 * classes listed in DatabaseHelper.allClasses.
 */
package ru.ixrerel.tools;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import ru.ixrerel.storage.DatabaseHelper;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    // Создание файла ormlite_config.txt
    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", DatabaseHelper.allClasses);

    }
}
