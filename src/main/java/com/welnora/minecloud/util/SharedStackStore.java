/*
 * Keeps named lists of strings ("stacks") in memory and mirrors each one to its own JSON file
 * under files/SharedStacks. The single instance loads every saved stack when it is first
 * requested. addToStack, removeFromStack and clearStack change the in-memory list, then rewrite or
 * delete its file through saveStack. File names carry the stack key encoded with ByteStringCodec,
 * so the constructor can recover keys from file names.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.welnora.minecloud.base.AppApplication;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedStackStore {

	public static final String DISK_DIR_COLLECTION_KEY = "key_disk_dir_collection";
	private static final String DIR_NAME = "SharedStacks";
	private static final String FILE_SUFFIX = ".sharedstack";
	/**
	 * Created on the first getInstance call with the application Context; later calls return the
	 * same object.
	 */
	private static SharedStackStore instance;
	
	private Context context;
	private Map<String, List<String>> stacksByKey = new HashMap<String, List<String>>();
	
	public static SharedStackStore getInstance() {
		if (instance == null) {
			instance = new SharedStackStore(AppApplication.getInstance());
		}
		return instance;
	}
	
	private SharedStackStore(Context context) {
		this.context = context;
		
		try {
			stacksByKey = new HashMap<String, List<String>>();
			// Only files ending in .sharedstack whose names decode to a non-empty key are loaded,
			// and an unreadable file is skipped without stopping the others.
			File dir = new File(this.context.getFilesDir(),DIR_NAME);
			if(dir.exists())
			{
				if(dir.isDirectory())
				{
					File[] files = dir.listFiles();
					if(files != null)
					{
						for(File file : files)
						{
							String name = file.getName();
							String key = fromFileName(name);
							if(TextUtils.isEmpty(key) == false)
							{
								try {
								String value = FileUtils.readFileToString(file, "UTF-8");
								
								Type type = new TypeToken<List<String>>(){}.getType();
								List<String> data = GsonManager.getInstance().getPrettyGson().fromJson(value, type);
								if(data != null)
								{
									stacksByKey.put(key, data);
								}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
				else
				{
					// A plain file sitting at the folder's path is deleted so stacks can be stored
					// there later.
					dir.delete();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private boolean saveStack(String spaceKey, List<String> data) {
		if(TextUtils.isEmpty(spaceKey) == false)
		{
			try {
				File dir = new File(this.context.getFilesDir(),DIR_NAME);
				File file = new File(dir,toFileName(spaceKey));
				// A null or empty list deletes the file rather than saving an empty array. When no
				// file exists this returns false, so clearing an unsaved stack reports false.
				if(data == null || data.isEmpty())
				{
					if (file.exists())
						return file.delete();
				}
				else
				{
					String value = GsonManager.getInstance().getPrettyGson().toJson(data);
					
					FileUtils.writeStringToFile(file, value, "UTF-8");
					
					return true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	private String toFileName(String key) {
		// key.getBytes() uses the platform default charset, the same one new String(key) uses in
		// fromFileName, so keys survive the round trip.
		String name = ByteStringCodec.encode(key.getBytes());
		String fileName = name + FILE_SUFFIX;
		return fileName;
	}
	
	private String fromFileName(String fileName) {
		try
		{
			if(FILE_SUFFIX.equals(FileUtils.getFileExtensionWithDot(fileName)))
			{
				// Strips the suffix, so "abc.sharedstack" leaves "abc" for decoding.
				String base64 = fileName.substring(0, fileName.length() - FILE_SUFFIX.length());
				byte[] key = ByteStringCodec.decode(base64);
				if(key != null)
					return new String(key);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 取一个空间的共享数据栈，是一个List<String>对象
	 * 
	 * @param spaceKey 共享空间的key
	 * @return 共享数据栈List<String>，如果没有该数据栈，会自动创建一个新的空间数据栈；spaceKey为空时返回null
	 */
	public List<String> getStack(String spaceKey) {
		if(TextUtils.isEmpty(spaceKey) == false)
		{
			// Returns the live stored list. Direct changes to it stay in memory and reach disk
			// only with the next saving call for that key.
			if (stacksByKey.containsKey(spaceKey)) {
				return stacksByKey.get(spaceKey);
			} else {
				// The new empty stack is added to memory but not written to disk.
				List<String> data = new ArrayList<String>();
				stacksByKey.put(spaceKey, data);
				return data;
			}
		}
		return null;
	}
	
	public boolean removeFromStack(String spaceKey, String elementKey) {
		if(TextUtils.isEmpty(spaceKey) == false)
		{
			if(TextUtils.isEmpty(elementKey) == false)
			{
				List<String> data = getStack(spaceKey);
				
				// Removes only the first matching entry. The stack is saved even if nothing was
				// removed, and a stack left empty loses its file.
				data.remove(elementKey);
				
				return saveStack(spaceKey, data);
			}
		}
		return false;
	}

	/**
	 * 往一个空间数据栈中记录key
	 *
	 * @param spaceKey
	 *          共享空间的key，比如DISK_DIR_COLLECTION_KEY，每一个key对应一个栈
	 * @param elementKey
	 *          每一项要入栈的元素，比如一个磁盘目录id
	 * @param push2bottom
	 *          是否放在栈底部
	 * @return 是否成功，如果已经有相同的elementKey，先移除并实现同等顺序移动，然后添加
	 */
	public boolean addToStack(String spaceKey, String elementKey, boolean push2bottom) {
		if(TextUtils.isEmpty(spaceKey) == false)
		{
			if(TextUtils.isEmpty(elementKey) == false)
			{
				List<String> data = getStack(spaceKey);
				// Example: with [a, b, c], adding b with push2bottom false gives [b, a, c], and
				// with true gives [a, c, b]; removing first keeps each element only once.
				data.remove(elementKey);
				if (push2bottom) {
					data.add(elementKey);
				} else {
					data.add(0,elementKey);
				}
				return saveStack(spaceKey, data);
			}
		}
		return false;
	}

	/**
	 * 取所有空间的共享数据栈
	 * 
	 * @return 所有空间的共享数据栈，其Map.key是spacekey，value是单个数据栈List<String>
	 */
	public Map<String, List<String>> getAllStacks() {
		// Returns the live map, so changes made through it are not saved to disk.
		return stacksByKey;
	}

	/**
	 * 清空某个空间的共享数据栈
	 * 
	 * @param spacekey
	 *          共享空间的key
	 */
	public boolean clearStack(String spacekey) {
		if(TextUtils.isEmpty(spacekey) == false)
		{
			List<String> stack = getStack(spacekey);
			
			// Clearing empties the live list, so saveStack deletes the stack's file.
			stack.clear();
			
			return saveStack(spacekey, stack);
		}
		return false;
	}
}
