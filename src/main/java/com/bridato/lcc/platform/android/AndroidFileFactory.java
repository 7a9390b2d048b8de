package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileFactory;

import java.io.File;

class AndroidFileFactory implements FileFactory {

	@Override
	public final File getFile(String path) {
		return new File(path);
	}
}
