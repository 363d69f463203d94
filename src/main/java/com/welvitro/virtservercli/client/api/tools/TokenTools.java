/*
 * Stores and reads the CLI's credential as one of two files under the keys directory from
 * PathTools. One is a plain token file whose first line is returned as is. The other is a JSON
 * file of OIDC data whose "access_token" entry is returned with a "Bearer " prefix. Writing either
 * kind deletes the other first, so readToken's rule of preferring the plain file does not hide a
 * newer OIDC login. Read and write failures print to standard error and yield null or false rather
 * than throwing.
 */
package com.welvitro.virtservercli.client.api.tools;

import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.common.tools.PathTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;

import com.google.gson.Gson;

@SuppressWarnings( "Duplicates" )
public class TokenTools
{
	private TokenTools()
	{
		// only static
	}
	private static final String TOKEN_FILE_NAME = "token.txt";
	private static final String OIDC_TOKEN_FILE_NAME = "oidc.json";

	/**
	 * Example: if token.txt is absent and oidc.json holds {"access_token":"abc"}, the result is
	 * "Bearer abc". If neither file exists, Gson parses the null text to null and the method
	 * returns null.
	 */
	public static String readToken()
	{
		String token = readToken( TOKEN_FILE_NAME );
		if( token != null ) {
			return token;
		}
		token = readToken( OIDC_TOKEN_FILE_NAME );
		Map<String, Object> oidc = new Gson().fromJson( token, Map.class );
		return oidc != null && oidc.containsKey( "access_token" ) ? "Bearer " + oidc.get( "access_token" ) : null;
	}

	public static String readOidcToken()
	{
		return readToken( OIDC_TOKEN_FILE_NAME );
	}

	/**
	 * Only the first line is read, so a file with extra lines yields just line one, and an empty
	 * file yields null from readLine.
	 */
	private static String readToken( String fileName )
	{
		String fileDirectoryPath = PathTools.getKeysDirectoryPath();
		String keyFilePath = fileDirectoryPath + File.separator + fileName;
		if( !new File( keyFilePath ).exists() ) {
			return null;
		}
		try {
			InputStream inputStream = new FileInputStream( keyFilePath );
			BufferedReader buf = new BufferedReader( new InputStreamReader( inputStream ) );
			String token = buf.readLine();
			inputStream.close();
			return token;
		}
		catch( Exception exception ) {
			String message = String.format( "Cannot read token from path: %s", keyFilePath );
			System.err.println( message );
			return null;
		}
	}

	/**
	 * Returns true on success; both writers below ignore the result.
	 */
	private static boolean writeToFile( String data, String filePath )
	{
		try {
			FileWriter fileWriter = new FileWriter( filePath );
			PrintWriter printWriter = new PrintWriter( fileWriter );
			printWriter.print( data );
			printWriter.close();
			return true;
		}
		catch( Exception exception ) {
			String message = String.format( "Cannot write token to file: %s", filePath );
			System.err.println( message );
		}
		return false;
	}

	public static void writeToken( String token )
	{
		deleteToken( OIDC_TOKEN_FILE_NAME );
		writeToFile( token, getKeyFilePath( TOKEN_FILE_NAME ) );
	}

	public static void writeOIDCToken( Map<String, Object> oidc )
	{
		deleteToken( TOKEN_FILE_NAME );
		writeToFile( new Gson().toJson( oidc ), getKeyFilePath( OIDC_TOKEN_FILE_NAME ) );
	}

	public static void deleteOidcTokens()
	{
		deleteToken( OIDC_TOKEN_FILE_NAME );
	}

	public static boolean hasOidcToken()
	{
		File file = new File( getKeyFilePath( OIDC_TOKEN_FILE_NAME ) );
		return file.exists();
	}

	private static void deleteToken( String tokenFileName )
	{
		File file = new File( getKeyFilePath( tokenFileName ) );
		if( file.exists() ) {
			if( !file.delete() ) {
				CommonUtils.printError( "Failed to delete file " + file.getAbsolutePath() );
			}
		}
	}

	/**
	 * Creates the keys directory on demand so the writers can open a file inside it.
	 */
	private static String getKeyFilePath( String fileName )
	{
		String fileDirectoryPath = PathTools.getKeysDirectoryPath();
		File fileDirectoryFile = new File( fileDirectoryPath );
		if( !fileDirectoryFile.exists() ) {
			fileDirectoryFile.mkdirs();
		}

		return fileDirectoryPath + File.separator + fileName;
	}

}
