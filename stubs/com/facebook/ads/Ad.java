// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), kept in stubs/: ad services
// are not rebuilt here. Ad is any ad.
package com.facebook.ads;

public interface Ad {
}
