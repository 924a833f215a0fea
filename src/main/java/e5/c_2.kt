package e5

import com.google.gson.annotations.SerializedName

/** The JSON-name annotation of the beans: Gson's SerializedName. */
typealias c_2 = SerializedName
