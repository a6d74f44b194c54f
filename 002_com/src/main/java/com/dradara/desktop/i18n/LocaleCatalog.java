/*
 * Builds a name-sorted list of locales from the JVM's available locales, keeping those that
 * isIncluded accepts and keying each by its display name in the base locale. The full list is
 * fixed once built. visibleLocales is a second observable list, refreshed from the full list each
 * time the filter property changes; a null filter shows every locale. A LocaleConverter for the
 * base locale is also kept.
 */
package com.dradara.desktop.i18n;

import com.dradara.desktop.converter2.LocaleConverter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

@SuppressWarnings("all")
public final class LocaleCatalog {
   private Map<String, Locale> localesByName;
   private StringConverter<Locale> converter;
   private ObjectProperty<Predicate<Locale>> filter;
   private ObservableList<Locale> allLocales;
   private ObservableList<Locale> visibleLocales;
   private final Locale baseLocale;

   /**
    * Uses Locale.US as the base and a filter that accepts every locale.
    */
   public LocaleCatalog() {
      this((lc) -> true);
   }

   private LocaleCatalog(Predicate<Locale> filter) {
      this(Locale.US, filter);
   }

   private LocaleCatalog(Locale base, Predicate<Locale> filter) {
      this.localesByName = new TreeMap();
      this.filter = new SimpleObjectProperty();
      Objects.requireNonNull(base, "Base locale cannot be null");
      this.baseLocale = base;
      this.filter.set(filter);
      this.populateLocales();
      this.converter = new LocaleConverter(base);
      // Built after populateLocales, so its order is the TreeMap's key order, which is
      // alphabetical by display name.
      this.allLocales = FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(this.localesByName.values()));
      this.resetVisible();
   }

   private void populateLocales() {
      Locale[] availableLocales;
      int length = (availableLocales = Locale.getAvailableLocales()).length;

      for(int i = 0; i < length; ++i) {
         Locale lc = availableLocales[i];
         if (this.isIncluded(lc)) {
            String name = lc.getDisplayName(this.baseLocale);
            // When two locales share a display name, the first one seen is kept.
            this.localesByName.putIfAbsent(name, lc);
         }
      }

   }

   // Keeps the base locale plus language-only locales other than plain English
   private boolean isIncluded(Locale lc) {
      if (Objects.equals(lc, this.baseLocale)) {
         return true;
      } else if (lc.getLanguage().isBlank()) {
         return false;
      } else if (!lc.getCountry().isEmpty()) {
         return false;
      } else {
         return lc != Locale.ENGLISH;
      }
   }

   public final ObservableList<Locale> getAllLocales() {
      return this.allLocales;
   }

   public final ObservableList<Locale> getAvailableLocales() {
      return this.visibleLocales;
   }

   private void resetVisible() {
      this.visibleLocales = FXCollections.observableArrayList();
      this.updateVisible();
      // Added after the first fill, so each later filter change redoes the same filtering.
      this.filter.addListener((o, ov, nv) -> {
         this.updateVisible();
      });
   }

   private void updateVisible() {
      Predicate<Locale> f = (Predicate)this.filter.get();
      Object source;
      if (f == null) {
         source = this.allLocales;
      } else {
         source = this.allLocales.filtered(f);
      }

      // Resets the list only when the size or membership differs, so an unchanged result fires no
      // change event; order is not compared.
      if (this.visibleLocales.size() != ((List)source).size() || !(new HashSet(this.visibleLocales)).containsAll((Collection)source)) {
         this.visibleLocales.setAll((Collection)source);
      }

   }

}
