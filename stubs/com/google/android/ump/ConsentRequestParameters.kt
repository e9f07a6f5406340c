// Stand-in for the User Messaging Platform's request parameters.
package com.google.android.ump

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}
