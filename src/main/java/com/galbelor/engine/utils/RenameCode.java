package com.galbelor.engine.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameCode
{

    /**
     * gets the new filename for rename
     *
     * @param filename	The name of the file to check.
     * @param fileFilter The file filter.
     * @param renameFileFilter The rename filter.
     * @return String
     */
    public String getRenameFilename(String filename, String fileFilter, String renameFileFilter)
    {
        try
        {
            //	remove possible regex prefix
            if (fileFilter.startsWith("REGEXF=") || fileFilter.startsWith("REGEXM="))
            {
                fileFilter = fileFilter.substring(7);
            }

            //	code to allow for the find and replace of a sub-string set when case file filter is the the form below
            //<FIND>{text}<REPLACE>{more text}
            String replaceToken = "<REPLACE>";
            String groupToken = "<GROUP>";
            int index = renameFileFilter.indexOf(replaceToken);
            int indexGroup = renameFileFilter.indexOf(groupToken);
            if (index > -1)
            {
                String find = renameFileFilter.substring(0, index);
                if (find.length() == 0)
                {
                    find = fileFilter;
                }
                String replace = renameFileFilter.substring(index + replaceToken.length());
                Pattern pattern = Pattern.compile(find);
                Matcher matcher = pattern.matcher(filename);
                filename = matcher.replaceAll(replace);
            }
            else if (indexGroup > -1)
            {
                String find = renameFileFilter.substring(0, indexGroup);
                if (find.length() == 0)
                {
                    find = fileFilter;
                }
                String replace = renameFileFilter.substring(indexGroup + groupToken.length());
                Pattern pattern = Pattern.compile(find);
                Matcher matcher = pattern.matcher(filename);
                int groups = 0;
                while (matcher.find())
                {
                    groups++;
                    String group = matcher.group();
                    String search = "group" + groups;
                    // Whole placeholders only (group1 not in group10); the match text is literal.
                    replace = replace.replaceAll(search + "(?!\\d)", Matcher.quoteReplacement(group));
                }

                filename = replace;

            }
            else
            {
                Pattern pattern = Pattern.compile(fileFilter);
                Matcher matcher = pattern.matcher(filename);
                filename = matcher.replaceAll(renameFileFilter);
            }
        }
        catch (Exception e)
        {
            Log.debug(e);
        }

        return filename;
    }
}
