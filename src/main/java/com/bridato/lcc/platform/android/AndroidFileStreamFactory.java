package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.FileStreamFactory;

import java.io.IOException;

class AndroidFileStreamFactory implements FileStreamFactory {

	@Override
	public final FileInputStream open(String path) throws IOException {
		return new FileInputStream(new java.io.FileInputStream(path));
	}
}
