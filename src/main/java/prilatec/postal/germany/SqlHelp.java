/*
 * Opens the app's SQLite database file, first repairing it from a backup copy or the bundled raw
 * resource, and wraps the basic query, insert, update and delete calls. A file counts as damaged
 * when its length differs from Postal_Constant.intDBFileSize, which every change here also commits
 * to the "dbsize" preference. After each successful open, the backup ("_" plus the file name) is
 * rebuilt from the current file, and CloseConnect records the final length so the next open
 * accepts it. OpenDatabase must succeed before any other method is called, since database is null
 * until then.
 */
package prilatec.postal.germany;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import prilatec.postal.germany.Postal.Postal_Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SqlHelp {
	public SQLiteDatabase database;
	private final String str_config = "App_config";
	Context context;
	public SqlHelp(Context _context){
		context = _context;
	}

	/**
	 * Returns true only when the database opened. If the file is missing, it is copied from the
	 * raw resource, or from the backup when one exists. If it is present with the wrong length, it
	 * is overwritten from the raw resource, or deleted and replaced by the backup when one exists.
	 * Example: recorded size 40960, file length 40000 and a backup present lead to delete, copy
	 * from backup, and a new recorded size equal to the backup's length.
	 */
	public boolean OpenDatabase()
	{
		boolean flag = false;

		String databaseFilename = Postal_Constant.strDBFolder + "/" + Postal_Constant.strDBFileName;
		String DBFilenameBackup = Postal_Constant.strDBFolder + "/_" + Postal_Constant.strDBFileName;
		File fileDB = new File(databaseFilename);
		File fileDBBU = new File(DBFilenameBackup);

		try
		{
			File dir = new File(Postal_Constant.strDBFolder);

			// mkdir makes only the last directory level; if its parent is missing, the write below
			// throws and the outer catch handles it.
			if (!dir.exists())
				dir.mkdir();

			if (!fileDB.exists())
			{
				if(!fileDBBU.exists())
				{
					InputStream is = context.getResources().openRawResource(R.raw.postal_ger);
					FileOutputStream fos = new FileOutputStream(databaseFilename);

					byte []buffer = new byte[8192];
					int count = 0;
					// The size counts bytes as they are written, so it equals the new file's
					// length once the copy completes.
					Postal_Constant.intDBFileSize = 0;
					while((count=is.read(buffer))>0)//利用循环将流写入
					{
						fos.write(buffer,0,count);
						Postal_Constant.intDBFileSize += count;
					}

					fos.close();//关闭流
					is.close();

					SharedPreferences cfg = context.getSharedPreferences(str_config,
							Activity.MODE_PRIVATE);
					SharedPreferences.Editor configcfg = cfg.edit();
					configcfg.putInt("dbsize", Postal_Constant.intDBFileSize);
					configcfg.commit();
				}
				else
				{
					if(FileCopy(fileDBBU, fileDB)){
						Postal_Constant.intDBFileSize = (int)fileDB.length();
						SharedPreferences cfg = context.getSharedPreferences(str_config,
								Activity.MODE_PRIVATE);
						SharedPreferences.Editor configcfg = cfg.edit();
						configcfg.putInt("dbsize", Postal_Constant.intDBFileSize);
						configcfg.commit();
					}
				}
			}
			else
			{
				if (fileDB.length() != Postal_Constant.intDBFileSize)
				{
					if(!fileDBBU.exists())
					{
						InputStream is = context.getResources().openRawResource(R.raw.postal_ger);
						// FileOutputStream truncates the existing file, so the mismatched content
						// is fully replaced.
						FileOutputStream fos = new FileOutputStream(databaseFilename);

						byte []buffer = new byte[8192];
						int count = 0;
						Postal_Constant.intDBFileSize = 0;
						while((count=is.read(buffer)) > 0)
						{
							fos.write(buffer,0,count);
							Postal_Constant.intDBFileSize += count;
						}

						fos.close();
						is.close();

						SharedPreferences cfg = context.getSharedPreferences(str_config,
								Activity.MODE_PRIVATE);
						SharedPreferences.Editor configcfg = cfg.edit();
						configcfg.putInt("dbsize", Postal_Constant.intDBFileSize);
						configcfg.commit();
					}
					else
					{
						// If the delete fails, nothing is restored and the file is opened as it
						// is.
						if(fileDB.delete())
						{
							if(FileCopy(fileDBBU, fileDB))
							{
							Postal_Constant.intDBFileSize = (int)fileDB.length();
							SharedPreferences cfg = context.getSharedPreferences(str_config,
									Activity.MODE_PRIVATE);
							SharedPreferences.Editor configcfg = cfg.edit();
							configcfg.putInt("dbsize", Postal_Constant.intDBFileSize);
							configcfg.commit();
							}
						}
					}
				}
			}
			try
			{
				database = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
				flag = true;
				// The backup is taken only after a successful open, so a file SQLite cannot open
				// never becomes the backup.
				if(fileDBBU.exists())
					fileDBBU.delete();

				FileCopy(fileDB, fileDBBU);
			}
			catch (Exception e)
			{
				// A file that fails to open is removed, so the next call rebuilds it from the
				// backup or the raw resource; flag stays false.
				fileDB.delete();
			}
		}
		catch (Exception e)
		{
		    // Any failure while preparing the file deletes it and records size 0, so the next call
		    // takes the missing-file path.
		    flag = false;
			fileDB.delete();
			Postal_Constant.intDBFileSize = 0;
			SharedPreferences cfg = context.getSharedPreferences(str_config,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor configcfg = cfg.edit();
			configcfg.putInt("dbsize", Postal_Constant.intDBFileSize);
			configcfg.commit();
		}
		return flag;
	}

	/**
	 * Copies src over dst in 1 KB chunks. Returns true only when no IOException occurs and both
	 * files end with the same length; an IOException, such as a missing src, gives false and may
	 * leave dst partly written.
	 */
	public boolean FileCopy(File src,File dst)
	{
		boolean blnResult = false;
		try(final InputStream in = new FileInputStream(src);
			final OutputStream out = new FileOutputStream(dst)){

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}

			if(src.length()==dst.length()) blnResult=true;
		}catch(IOException ioe){}
		return blnResult;
	}

	/**
	 * This method and the ones below pass straight through to database, so each needs OpenDatabase
	 * to have succeeded first.
	 */
	public Cursor RawQuery(String sql,String[] selectionArgs)
	{
		return database.rawQuery(sql,selectionArgs);

	}

	public Cursor Query(String table,String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy)
	{
		return database.query(table,columns,selection,
				selectionArgs,groupBy,having,orderBy);
	}
	public Cursor Query(String table,String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy,String limit)
	{
		return database.query(table,columns,selection,
				selectionArgs,groupBy,having,orderBy,limit);
	}

	/**
	 * Returns the new row id, or -1 when SQLite reports an error.
	 */
	public long Insert(String table,String nullColumnHack,
			ContentValues values)
	{
		return database.insert(table,nullColumnHack,values);
	}

	/**
	 * Update and Delete return the number of rows affected.
	 */
	public int Update(String table,ContentValues values,
			String whereClause, String[] whereArgs)
	{

		return database.update(table,values,whereClause,whereArgs);
	}

	public int Delete(String table,String whereClause,
			String[] whereArgs)
	{

		return database.delete(table,whereClause,whereArgs);

	}

	public void CloseConnect()
	{
		if (database.isOpen())
		database.close();
		// The app's own writes change the file's length: the length it has now is the one that
		// the next OpenDatabase expects, so that the file is not taken for damaged.
		Postal_Constant.intDBFileSize = (int) new File(Postal_Constant.strDBFolder + "/" + Postal_Constant.strDBFileName).length();
		context.getSharedPreferences(str_config, Activity.MODE_PRIVATE).edit()
				.putInt("dbsize", Postal_Constant.intDBFileSize).commit();
	}

	public boolean Flag_Contect()
	{
		// Needs database to be set; it reports false after CloseConnect.
		return database.isOpen();
	}

}
