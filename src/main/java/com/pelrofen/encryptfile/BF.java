/*
 * Decodes a Bitmap from a file path, opening it through FileCryptUtil so that both encrypted and
 * plain files decode. Any exception is printed and turns into a null result.
 */
package com.pelrofen.encryptfile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BF
{
    /**
     * 根据文件路径输出Bitmap对象
     * @param pathName 文件路径
     * @param opts Bitmap工厂选项，如缩放等
     * @return 解码得到的Bitmap，出错时为null
     */
    static public Bitmap decodeFile(String pathName, BitmapFactory.Options opts)
    {
        Bitmap ret = null;
        InputStream stream = null;
        try
        {
            stream = FileCryptUtil.getCorrectInputStream(pathName);
            // If pathName is null, the stream is null and the close call below throws, which the
            // catch turns into a null result.
            ret =  BitmapFactory.decodeStream(stream,null,opts);
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = null;
        }
        finally
        {
            try
            {
                // This close covers the case where decoding threw before the close above.
                // Repeating close does nothing more, because the decrypting stream zeroes its
                // handle on the first close.
                if(stream != null)
                    stream.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        
        return ret;
    }
    static public Bitmap decodeFile(String pathName)
    {
        return decodeFile(pathName,null);
    }
}
