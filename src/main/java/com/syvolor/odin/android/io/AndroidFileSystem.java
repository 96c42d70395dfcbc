package com.syvolor.odin.android.io;

import android.content.res.AssetManager;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Root 0 (res:) is the app's assets, read only. Root 1 (store:) is the app's private files
 * directory. Other roots are not supported. Holds no state beyond the two roots, so any thread may
 * use it.
 */
public class AndroidFileSystem extends FileSystem
{
	public AndroidFileSystem(AndroidApp _app)
	{
		m_Assets = _app.getAssets();
		m_FilesDir = _app.getFilesDir();
	}

	@Override
	public boolean fileExists(int _root, String _path) throws IllegalArgumentException
	{
		switch(_root)
		{
			case FileRoot.TYPE_RESOURCE:
				try {
					m_Assets.open(_path).close();
					return true;
				} catch(IOException x) {
					return false;
				}

			case FileRoot.TYPE_APP_STORE:
				return new File(m_FilesDir, _path).isFile();
		}
		throw new IllegalArgumentException("unsupported file root " + _root);
	}

	@Override
	public boolean removeFile(int _root, String _path) throws SecurityException, FileNotFoundException, IllegalArgumentException
	{
		File file = storeFile(_root, _path);
		if(!file.isFile())
			throw new FileNotFoundException(file.getPath());
		return file.delete();
	}

	@Override
	public FileStream openFileRead(int _root, String _path) throws FileNotFoundException, IllegalArgumentException
	{
		if(_root == FileRoot.TYPE_RESOURCE)
		{
			InputStream input;
			try {
				input = m_Assets.open(_path);
			} catch(FileNotFoundException x) {
				throw x;
			} catch(IOException x) {
				// Callers tell a missing file by FileNotFoundException (the .gz fallbacks), so any
				// failure to open the asset counts as one.
				FileNotFoundException notFound = new FileNotFoundException(_path);
				notFound.initCause(x);
				throw notFound;
			}
			return new AndroidFileStream(_path, input);
		}
		return new AndroidFileStream(_path, new FileInputStream(storeFile(_root, _path)));
	}

	@Override
	public FileStream openFileWrite(int _root, String _path) throws FileNotFoundException, IllegalArgumentException
	{
		// Creates the file, or truncates an existing one.
		return new AndroidFileStream(_path, new FileOutputStream(storeFile(_root, _path)));
	}

	/**
	 * The file behind a path of the app store, the only writable root.
	 */
	private File storeFile(int _root, String _path) throws IllegalArgumentException
	{
		if(_root != FileRoot.TYPE_APP_STORE)
			throw new IllegalArgumentException("file root " + _root + " is read only or unsupported");
		return new File(m_FilesDir, _path);
	}

	private final AssetManager m_Assets;
	private final File m_FilesDir;
}
