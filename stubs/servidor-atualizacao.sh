#!/usr/bin/env bash
# Stand-in do servidor de atualização da biblioteca (não é o servidor real).
# Uso: stubs/servidor-atualizacao.sh [versão]   (1.0 quando nenhuma é dada)
# Empacota stubs/Circulacao.java em target/servidor/circulacao.jar, escreve ali `versao` e `arquivo`
# (o link do jar) e serve a pasta em http://localhost:8080 até ser interrompido.
set -e
cd "$(dirname "$0")/.."
pasta=target/servidor
mkdir -p $pasta/classes
javac -encoding UTF-8 -d $pasta/classes stubs/Circulacao.java
jar --create --file $pasta/circulacao.jar --main-class Circulacao -C $pasta/classes .
echo "${1:-1.0}" > $pasta/versao
echo "http://localhost:8080/circulacao.jar" > $pasta/arquivo
exec python3 -m http.server 8080 --bind localhost --directory $pasta
