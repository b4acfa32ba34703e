/* The app's native library: the ICMP sweep of ICMPScanner and the Wake-on-LAN packet of WakeOnLAN. */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define LISTEN_MS 6000 /* scan() sends its third round 5 s after the listener starts */

/* DhcpInfo keeps an address with its first byte lowest; this gives it in host order */
static uint32_t host_order(jint address) {
    uint32_t a = (uint32_t) address;
    return (a & 0xff) << 24 | (a >> 8 & 0xff) << 16 | (a >> 16 & 0xff) << 8 | a >> 24;
}

static uint16_t checksum(const uint16_t *data, int length) {
    uint32_t sum = 0;
    for (; length > 1; length -= 2) sum += *data++;
    if (length) sum += *(const uint8_t *) data;
    sum = (sum >> 16) + (sum & 0xffff);
    sum += sum >> 16;
    return (uint16_t) ~sum;
}

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

JNIEXPORT jint JNICALL Java_com_evletor_ICMPScanner_create_1socket(JNIEnv *env, jobject this) {
    /* a ping socket, as Android gives apps; a raw one where the kernel refuses it */
    int sock = socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP);
    return sock >= 0 ? sock : socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
}

JNIEXPORT void JNICALL Java_com_evletor_ICMPScanner_icmp_1sender(JNIEnv *env, jobject this,
        jint sock, jint id, jint netmask, jint broadcast) {
    uint32_t last = host_order(broadcast), first = (last & host_order(netmask)) + 1;
    struct sockaddr_in to = {.sin_family = AF_INET};
    struct icmphdr request = {.type = ICMP_ECHO, .un.echo.id = htons((uint16_t) id)};
    for (uint32_t host = first; host < last; host++) {
        request.un.echo.sequence = htons((uint16_t) host);
        request.checksum = 0;
        request.checksum = checksum((uint16_t *) &request, sizeof request);
        to.sin_addr.s_addr = htonl(host);
        sendto(sock, &request, sizeof request, 0, (struct sockaddr *) &to, sizeof to);
    }
}

JNIEXPORT void JNICALL Java_com_evletor_ICMPScanner_icmp_1listener(JNIEnv *env, jobject this,
        jint sock, jint id, jint broadcast) {
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, this),
            "foundIpCallback", "(Ljava/lang/String;)V");
    int type;
    socklen_t size = sizeof type;
    getsockopt(sock, SOL_SOCKET, SO_TYPE, &type, &size);
    long end = now_ms() + LISTEN_MS;
    struct pollfd pfd = {.fd = sock, .events = POLLIN};
    for (long left; (left = end - now_ms()) > 0;) {
        if (poll(&pfd, 1, (int) left) <= 0) continue;
        uint8_t packet[1500];
        struct sockaddr_in from;
        socklen_t from_size = sizeof from;
        ssize_t n = recvfrom(sock, packet, sizeof packet, 0, (struct sockaddr *) &from, &from_size);
        /* a raw socket gets the IP header too, and every ICMP packet of the host */
        int offset = type == SOCK_RAW && n > 0 ? (packet[0] & 0x0f) * 4 : 0;
        if (n < offset + (ssize_t) sizeof(struct icmphdr)) continue;
        struct icmphdr *reply = (struct icmphdr *) (packet + offset);
        if (reply->type != ICMP_ECHOREPLY || from.sin_addr.s_addr == htonl(host_order(broadcast))) continue;
        /* a ping socket's kernel sets the identifier itself and hands it only its own replies */
        if (type == SOCK_RAW && reply->un.echo.id != htons((uint16_t) id)) continue;
        jstring ip = (*env)->NewStringUTF(env, inet_ntoa(from.sin_addr));
        (*env)->CallVoidMethod(env, this, callback, ip);
        (*env)->DeleteLocalRef(env, ip);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNIEXPORT void JNICALL Java_com_evletor_WakeOnLAN_sendWake(JNIEnv *env, jclass class, jstring mac, jstring ip) {
    const char *mac_text = (*env)->GetStringUTFChars(env, mac, NULL);
    const char *ip_text = (*env)->GetStringUTFChars(env, ip, NULL);
    unsigned int b[6];
    uint8_t packet[6 + 16 * 6];
    struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(9)};
    if (sscanf(mac_text, "%x:%x:%x:%x:%x:%x", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5]) == 6
            && inet_aton(ip_text, &to.sin_addr)) {
        memset(packet, 0xff, 6);
        for (int i = 0; i < 16 * 6; i++) packet[6 + i] = (uint8_t) b[i % 6];
        int sock = socket(AF_INET, SOCK_DGRAM, 0);
        sendto(sock, packet, sizeof packet, 0, (struct sockaddr *) &to, sizeof to);
        close(sock);
    }
    (*env)->ReleaseStringUTFChars(env, mac, mac_text);
    (*env)->ReleaseStringUTFChars(env, ip, ip_text);
}
