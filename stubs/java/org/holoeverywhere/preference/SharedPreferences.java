// Stand-in for HoloEverywhere's SharedPreferences: the framework's interface.
package org.holoeverywhere.preference;

public interface SharedPreferences extends android.content.SharedPreferences {
}
