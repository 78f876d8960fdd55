/*
 * Program names and option flags from which ExecCmd builds its gdzip, zip and unzip command lines;
 * all fields are non-final statics.
 */
package com.renribex.esb.ftp.server.rule.uitl;

public class ZIPConstant {

	public static String GZIP = "/home/esb/esbfile/bin/gdzip";

	public static String GZIP_COMPRESS = "-c";

	public static String GZIP_UNCOMPRESS = "-d";

	public static String ZIP = "zip";

	public static String UNZIP = "unzip";

	public static String ZIP_COMPRESS = "-r";

	public static String UNZIP_UNCOMPRESS = "-d";

}
