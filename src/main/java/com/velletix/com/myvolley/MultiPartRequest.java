package com.velletix.com.myvolley;

import java.io.File;
import java.util.Map;

/**
 * @see：多请求的一个接口，用于多文件的传递
 * */
public interface MultiPartRequest {


	/**
	 * @see:添加字符串的key value
	 * */
	public void addStringUpload(String key, String value);

	/**
	 * @see：添加文件的key 和对应的文件
	 * */
	public void addFileUpload(String key, File file);

	/**
	 * @see:获取上传的字符串
	 * */
	public Map<String, String> getStringUploads();

	/**
	 * @see:获取上传的文件，
	 * */
	public Map<String, File> getFileUploads();

}
