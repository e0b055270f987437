#!/bin/sh
# Stand-in della scheda GPIO (un dispositivo, qui non ricostruito): a ogni
# comando {cmd:N} su to/<albero>/gpio/<nome> risponde {"event":N} su
# from/<albero>/gpio/<nome>, come la scheda quando ha impostato un output.
# Uso: sh stubs/gpio.sh [albero]   (serve mosquitto-clients)
ALBERO=${1:-building1/appartamento2}
mosquitto_sub -t "to/$ALBERO/gpio/+" -v | while read -r topic messaggio; do
	n=$(echo "$messaggio" | tr -dc '0-9')
	mosquitto_pub -t "from/${topic#to/}" -m "{\"event\":$n}"
done
