/*
 * Keeps the survey categories in one static list, loaded from Categories.txt in the data directory
 * with one Category per non-blank line and saved back the same way with CRLF line ends. Lookups
 * and the sorted name lists for pickers all read that shared list, so ReadCategories must run
 * before any of them.
 */
package com.syvara.mapsmart.SupportClasses;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Category;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Classification {

    /**
     * Null until ReadCategories runs; after that it is never empty when the file is missing or
     * unreadable, since a default Category is put in.
     */
    public static List<Category> categories;

    /**
     * With init, the empty entry sorts first because an empty string precedes any other under
     * case-insensitive order; e.g. Wall and door give "", door, Wall.
     */
    public static String[] category_names(Boolean init) {
        ArrayList<String> categoryNames = new ArrayList<>();
        if (init) {
            categoryNames.add("");
        }
        for (Category category : categories) {
            categoryNames.add(category.name);
        }
        Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);
        return categoryNames.toArray(new String[0]);
    }

    /**
     * An unknown name gives an empty array with no blank entry; if several categories share the
     * name, their subcategories are merged and one blank is added per match.
     */
    public static String[] subcategory_names(String categoryName, Boolean init) {
        ArrayList<String> categoryNames = new ArrayList<>();
        for (Category category : categories) {
            if (category.name.equals(categoryName)) {
                if (init) {
                    categoryNames.add("");
                }
                for (String subCategory : category.subcategories) {
                    categoryNames.add(subCategory);
                }
            }
        }
        Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);
        return categoryNames.toArray(new String[0]);
    }

    /**
     * A missing name yields a new default Category that is not in the list, never null.
     */
    public static Category getCategoryByName(String name){
        for (Category category : categories){
            if (category.name.equals(name)){
                return category;
            }
        }
        return new Category();
    }

    /**
     * Only the first category with the given name is removed.
     */
    public static void removeCategoryByName(String name){
        for (int i=0; i<categories.size(); i++){
            Category category = categories.get(i);
            if (category.name.equals(name)){
                categories.remove(i);
                return;
            }
        }
    }

    /**
     * Any exception while reading drops the categories parsed so far and leaves a single default
     * Category.
     */
    public static void ReadCategories() {
        categories = new ArrayList<>();
        try {
            File file = new File(Globals.MapSmartDataDirString + "Categories.txt");
            if (!file.exists()) {
                categories = new ArrayList<>();
                categories.add(new Category());
                return;
            }
            BufferedReader br = new BufferedReader(new FileReader(file));
            String s;
            while ((s = br.readLine()) != null) {
                if (s.trim().length() > 0){
                    Category category = new Category();
                    category.setStringForm(s);
                    categories.add(category);
                }
            }
            br.close();
        } catch (Exception e) {
            categories = new ArrayList<>();
            categories.add(new Category());
        }
    }

    /**
     * The file is overwritten each time; an IOException is ignored, so the caller gets no sign of
     * a failed save, and the file may be left partly written.
     */
    public static void WriteCategories() {
        try {
            File file = new File(Globals.MapSmartDataDirString + "Categories.txt");
            FileWriter writer = new FileWriter(file, false);
            BufferedWriter out = new BufferedWriter(writer);
            for (Category category : categories) {
                out.append(category.getStringForm());
                out.append("\r\n");
            }
            out.close();
            writer.close();
        } catch (IOException e) {
            return;
        }
    }
}
